/*
 * Registers a Jackson module that turns a JSON string value into an ItemId by handing the parser's
 * current text to ItemId.fromString.
 */
package de.braretix.authorization.id

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.module.kotlin.addDeserializer

object ItemIdDeserializer : SimpleModule() {
    init {
        addDeserializer(
            ItemId::class,
            object : JsonDeserializer<ItemId>() {
                override fun deserialize(
                    p: JsonParser,
                    ctxt: DeserializationContext
                ): ItemId {
                    // For a token that is not a scalar, such as an object start, valueAsString
                    // yields null, and that null goes on to fromString as is.
                    return ItemId.fromString(p.valueAsString)
                }
            }
        )
    }
}
