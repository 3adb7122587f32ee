/*
 * Builds a ProfileId from the current token's text via ProfileId.fromString. As a plain
 * StdDeserializer class, it takes effect only once registered or annotated.
 */
package de.braretix.authorization.id

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.deser.std.StdDeserializer

class ProfileIdDeserializer : StdDeserializer<ProfileId>(ProfileId::class.java) {
    override fun deserialize(
        jp: JsonParser,
        ctxt: DeserializationContext
    ): ProfileId {
        return ProfileId.fromString(jp.valueAsString)
    }
}
