/*
 * Builds the KafkaCleaningProducer used for notifications: a KafkaProducer with String serializers
 * for key and value, wrapped in KafkaCleaningProducerImpl along with a callback that creates a
 * String consumer. Both the producer and consumer settings start from Spring Boot's
 * KafkaProperties and then override a few keys, so those overrides win over application
 * configuration.
 */
package de.braretix.authorization.kafka.notification

import de.braretix.kafka.client.KafkaCleaningProducer
import de.braretix.kafka.client.KafkaCleaningProducerImpl
import java.util.Properties
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.common.serialization.StringSerializer
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.kafka.autoconfigure.KafkaProperties
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.DependsOn

@Configuration
@DependsOn("liquibase")
class NotificationKafkaProducerConfig(
    @Value("\${kafka.consumerMaxChunkSize:100}")
    private val maxChunkSize: Int,
    private val kafkaProperties: KafkaProperties,
) {
    /**
     * Spring calls close on the wrapper when the context shuts down.
     */
    @Bean(destroyMethod = "close")
    internal fun notificationProducer(): KafkaCleaningProducer<String, String> {
        val kafkaProducer =
            KafkaProducer(
                producerConfig(),
                StringSerializer(),
                StringSerializer(),
            )
        return KafkaCleaningProducerImpl(
            kafkaProducer,
        ) { kafkaConsumerFactory ->
            KafkaCleaningProducerImpl.createStringConsumer(kafkaConsumerFactory, consumerConfig())
        }
    }

    private fun consumerConfig(): Properties =
        Properties().also {
            it.putAll(kafkaProperties.buildConsumerProperties())
            // Offsets are never committed automatically, and a consumer with no committed offset
            // starts from the oldest record; each poll returns at most maxChunkSize records, which
            // is 100 unless kafka.consumerMaxChunkSize is set.
            it["enable.auto.commit"] = "false"
            it["auto.offset.reset"] = "earliest"
            it["max.poll.records"] = maxChunkSize
        }

    private fun producerConfig(): Properties =
        Properties().also {
            it.putAll(kafkaProperties.buildProducerProperties())
            // acks=all waits for all in-sync replicas, and retries=0 means the client does not
            // resend a failed record.
            it["acks"] = "all"
            it["retries"] = 0
        }
}
