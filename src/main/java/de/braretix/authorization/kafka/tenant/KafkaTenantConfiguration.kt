/*
 * Builds the Kafka listener container factory for records with String keys and TenantData values.
 * Consumer properties come from the shared consumer configuration, and both deserializers are
 * wrapped in ErrorHandlingDeserializer. A DefaultErrorHandler with a fixed back-off from the
 * shared constants decides how failing records are retried.
 */
package de.braretix.authorization.kafka.tenant

import de.braretix.authorization.kafka.KafkaConsumerConfiguration

import org.apache.kafka.common.serialization.StringDeserializer
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.kafka.annotation.EnableKafka
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory
import org.springframework.kafka.config.KafkaListenerContainerFactory
import org.springframework.kafka.core.DefaultKafkaConsumerFactory
import org.springframework.kafka.listener.ConcurrentMessageListenerContainer
import org.springframework.kafka.listener.DefaultErrorHandler
import org.springframework.kafka.support.serializer.ErrorHandlingDeserializer
import org.springframework.util.backoff.FixedBackOff

@EnableKafka
@Configuration
class KafkaTenantConfiguration(private val kafkaConsumerConfiguration: KafkaConsumerConfiguration) {

    /**
     * Listeners that use this factory must name it as their container factory to get the tenant
     * deserializer and error handling.
     */
    @Bean
    fun tenantListenerContainerFactory(): KafkaListenerContainerFactory<ConcurrentMessageListenerContainer<String, TenantData>> {
        val factory = ConcurrentKafkaListenerContainerFactory<String, TenantData>()
        factory.setConsumerFactory(consumerConfig())
        // Failed records are retried at a fixed interval, up to the shared retry count, and then
        // given up by the handler; Spring Kafka treats deserialization failures as not retryable
        // by default.
        factory.setCommonErrorHandler(DefaultErrorHandler(FixedBackOff(KafkaConsumerConfiguration.BACKOFF_INTERVAL, KafkaConsumerConfiguration.BACKOFF_RETRY)))
        return factory
    }

    private fun consumerConfig(): DefaultKafkaConsumerFactory<String, TenantData> {
        // Entries whose value is null are dropped, turning the nullable map into a non-null one
        // before it is handed to the consumer factory.
        val props = kafkaConsumerConfiguration.defaultConsumerConfig()
            .mapNotNull { (key, value) -> value?.let { key to value } }
            .toMap()
            .toMutableMap()
        // The wrapper catches a failing inner deserializer so that the error handler above
        // receives the bad record instead of the poll loop failing repeatedly.
        val keyDeserializer = ErrorHandlingDeserializer(StringDeserializer())
        val valueDeserializer = ErrorHandlingDeserializer(KafkaTenantDeserializer())
        return DefaultKafkaConsumerFactory(props, keyDeserializer, valueDeserializer)
    }
}
