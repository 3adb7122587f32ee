/*
 * Registers a Jackson module that reads a TenantId from the current token's text through
 * TenantId.fromString, the same path ItemIdDeserializer takes for ItemId.
 */
package de.braretix.authorization.id

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.module.SimpleModule

object TenantIdDeserializer : SimpleModule() {
    init {
        // Uses the Java-class overload of addDeserializer, so no Kotlin-module extension import is
        // needed.
        addDeserializer(
            TenantId::class.java,
            object : JsonDeserializer<TenantId>() {
                override fun deserialize(
                    p: JsonParser,
                    ctxt: DeserializationContext
                ): TenantId {
                    return TenantId.fromString(p.valueAsString)
                }
            }
        )
    }
}
