/*
 * Defines the producer factory and KafkaTemplate for session invalidation messages with String
 * keys and values. It starts from Spring Boot's producer properties and overrides the
 * acknowledgment, idempotence, retry and timeout settings.
 */
package de.braretix.authorization.kafka.session

import org.apache.kafka.clients.producer.ProducerConfig
import org.apache.kafka.common.serialization.StringSerializer
import org.springframework.boot.kafka.autoconfigure.KafkaProperties
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.kafka.core.DefaultKafkaProducerFactory
import org.springframework.kafka.core.KafkaTemplate
import org.springframework.kafka.core.ProducerFactory

@Configuration
class SessionInvalidationKafkaConfiguration(
    private val kafkaProperties: KafkaProperties,
) {
    @Bean
    fun sessionInvalidationProducerFactory(): ProducerFactory<String, String> {
        val props: MutableMap<String, Any> = kafkaProperties.buildProducerProperties()
        // acks=1: only the partition leader needs to acknowledge, without idempotent delivery.
        props[ProducerConfig.ACKS_CONFIG] = "1"
        // Idempotence must be off because Kafka's idempotent producer requires acks=all, and that
        // conflicts with the acks=1 set above.
        props[ProducerConfig.ENABLE_IDEMPOTENCE_CONFIG] = false
        // The retry count has no practical limit, so the 120-second delivery timeout is what stops
        // retrying a record that cannot be delivered.
        props[ProducerConfig.RETRIES_CONFIG] = Int.MAX_VALUE
        props[ProducerConfig.DELIVERY_TIMEOUT_MS_CONFIG] = DELIVERY_TIMEOUT_MS
        return DefaultKafkaProducerFactory(props, StringSerializer(), StringSerializer())
    }

    @Bean
    fun sessionInvalidationKafkaTemplate(): KafkaTemplate<String, String> =
        KafkaTemplate(sessionInvalidationProducerFactory())

    companion object {
        private const val DELIVERY_TIMEOUT_MS = 120_000
    }
}
