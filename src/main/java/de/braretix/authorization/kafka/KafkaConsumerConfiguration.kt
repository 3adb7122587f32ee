/*
 * Builds the shared base consumer properties from Spring Boot's Kafka settings. It swaps both
 * deserializers for ErrorHandlingDeserializer and starts groups without committed offsets at the
 * earliest offset. Listener factories read these properties and the backoff constants, and
 * @DependsOn makes this bean wait for the bean named liquibase.
 */
package de.braretix.authorization.kafka

import org.apache.kafka.clients.consumer.ConsumerConfig
import org.springframework.boot.kafka.autoconfigure.KafkaProperties
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.DependsOn
import org.springframework.kafka.annotation.EnableKafka
import org.springframework.kafka.support.serializer.ErrorHandlingDeserializer

/**
 * Generic Spring configuration for KafkaConsumer on ErrorHandlingDeserializer
 */
@Configuration
@EnableKafka
@DependsOn("liquibase")
class KafkaConsumerConfiguration(
    private val kafkaProperties: KafkaProperties,
) {

    companion object {
        /**
         * Wait in milliseconds between retries of a failed record.
         */
        const val BACKOFF_INTERVAL: Long = 1000
        /**
         * Number of retries after the first failure, so a failing record is delivered twice before
         * it is skipped.
         */
        const val BACKOFF_RETRY: Long = 1
    }

    fun defaultConsumerConfig(): Map<String, Any> {
        val props = kafkaProperties.buildConsumerProperties()
        props[ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG] = ErrorHandlingDeserializer::class.java
        props[ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG] = ErrorHandlingDeserializer::class.java

        // A group with no committed offset reads the topic from its start, so the full existing
        // history is consumed.
        props[ConsumerConfig.AUTO_OFFSET_RESET_CONFIG] = "earliest"
        return props
    }

}
