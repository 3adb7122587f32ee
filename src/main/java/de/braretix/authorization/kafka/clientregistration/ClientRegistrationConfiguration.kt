/*
 * Wires the listener container factory for ClientRegistration records. It takes the shared base
 * properties, wraps a String key deserializer and the protobuf value deserializer in
 * ErrorHandlingDeserializer, and adds a DefaultErrorHandler with the shared fixed backoff. The
 * factory bean name is what the listener's containerFactory attribute refers to.
 */
package de.braretix.authorization.kafka.clientregistration

import de.braretix.authorization.kafka.KafkaConsumerConfiguration
import de.braretix.generated.proto.ClientRegistration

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

@Configuration
@EnableKafka
class ClientRegistrationConfiguration(
    private val kafkaConsumerConfiguration: KafkaConsumerConfiguration,
) {
    @Bean
    fun clientRegistrationListenerContainerFactory()
            : KafkaListenerContainerFactory<ConcurrentMessageListenerContainer<String, ClientRegistration>>
    {
        val factory = ConcurrentKafkaListenerContainerFactory<String, ClientRegistration>()
        factory.setConsumerFactory(consumerConfig())
        // With FixedBackOff(1000, 1), a listener exception is retried once after one second and
        // then the record is skipped. DefaultErrorHandler treats deserialization failures as not
        // retryable by default, so those records are skipped at once.
        factory.setCommonErrorHandler(
                DefaultErrorHandler(
                        FixedBackOff(
                                KafkaConsumerConfiguration.BACKOFF_INTERVAL,
                                KafkaConsumerConfiguration.BACKOFF_RETRY
                        )
                )
        )
        return factory
    }

    private fun consumerConfig(): DefaultKafkaConsumerFactory<String, ClientRegistration> {
        // Drops null-valued entries from the Java map so it fits Map<String, Any>.
        val props: Map<String, Any> = kafkaConsumerConfiguration.defaultConsumerConfig()
            .filterValues { it != null }
            .mapValues { it.value!! }
            .toMutableMap()
        // Wrapping the key deserializer as well routes a bad key to the error handler instead of
        // stopping the consumer.
        val keyDeserializer: ErrorHandlingDeserializer<String> = ErrorHandlingDeserializer<String>(StringDeserializer())
        // ClientRegistrationDeserializer throws on bad bytes. Unparsable records are therefore
        // skipped by the error handler and never reach the listener as a deletion.
        val valueDeserializer: ErrorHandlingDeserializer<ClientRegistration> = ErrorHandlingDeserializer<ClientRegistration>(ClientRegistrationDeserializer())

        // The deserializer instances passed here are used in place of the deserializer class
        // entries in props.
        return DefaultKafkaConsumerFactory<String, ClientRegistration>(props, keyDeserializer, valueDeserializer)
    }
}
