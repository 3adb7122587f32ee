/*
 * Registers a Jackson module that writes an ItemId as one JSON string from toTypedString. When
 * type info is requested, it writes an object wrapper instead, whose single field is keyed by
 * ItemId.getJsonKey and holds toString.
 */
package de.braretix.authorization.id

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonToken
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.jsontype.TypeSerializer
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.module.kotlin.addSerializer

object ItemIdSerializer : SimpleModule() {
    init {
        addSerializer(
            ItemId::class,
            object : JsonSerializer<ItemId>() {
                override fun serialize(
                    itemId: ItemId,
                    gen: JsonGenerator,
                    serializers: SerializerProvider
                ) {
                    // Untyped form: the whole id becomes one string value.
                    gen.writeString(itemId.toTypedString())
                }

                override fun serializeWithType(
                    value: ItemId,
                    gen: JsonGenerator,
                    serializers: SerializerProvider,
                    typeSer: TypeSerializer
                ) {
                    // Declaring START_OBJECT makes the type serializer open an object wrapper, so
                    // the id can be written as a field inside it.
                    val typeId = typeSer.typeId(value, JsonToken.START_OBJECT)
                    typeSer.writeTypePrefix(gen, typeId)
                    // Inside the wrapper, the key carries the kind of id and the value is
                    // toString, not the toTypedString form used above.
                    gen.writeFieldName(ItemId.getJsonKey(value))
                    gen.writeString(value.toString())

                    // writeTypeSuffix reads this flag to decide whether to close the wrapper. It
                    // is true only when the generator has no native type-id support.
                    typeId.wrapperWritten = !gen.canWriteTypeId()
                    typeSer.writeTypeSuffix(gen, typeId)
                }
            }
        )
    }
}
