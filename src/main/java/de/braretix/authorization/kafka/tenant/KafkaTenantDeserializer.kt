/*
 * Turns the JSON bytes of a Kafka record into TenantData by reading a KafkaTenantMessage with
 * Jackson and converting it.
 */
package de.braretix.authorization.kafka.tenant

import org.apache.kafka.common.serialization.Deserializer
import org.springframework.kafka.support.serializer.DeserializationException

import tools.jackson.core.JacksonException
import tools.jackson.databind.json.JsonMapper

class KafkaTenantDeserializer : Deserializer<TenantData> {

    private val jsonMapper: JsonMapper = JsonMapper.builder().build()

    override fun deserialize(topic: String, data: ByteArray?): TenantData {
        // A null payload fails with IllegalArgumentException and is not wrapped like parse errors.
        requireNotNull(data) { "Can not deserialize null data." }
        try {
            return jsonMapper.readValue(data, KafkaTenantMessage::class.java)
                .toTenantData()
        } catch (e: JacksonException) {
            // The raw bytes travel with the exception, and false marks it as a value, not a key,
            // failure.
            throw DeserializationException("Failed to deserialize data to TenantData", data, false, e)
        }
    }
}
