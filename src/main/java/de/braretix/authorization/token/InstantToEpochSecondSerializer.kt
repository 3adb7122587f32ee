package de.braretix.authorization.token

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import java.time.Instant

/**
 * Custom Jackson serializer for [Instant].
 * Serializes Instant as a string of epoch seconds.
 */
class InstantToEpochSecondSerializer : JsonSerializer<Instant>() {
    /**
     * Sub-second precision is dropped: 100.9 seconds after the epoch is written as the JSON string
     * "100", not as a number.
     */
    override fun serialize(value: Instant, gen: JsonGenerator, serializers: SerializerProvider) {
        // Write the epoch seconds as a string
        gen.writeString(value.epochSecond.toString())
    }
}
