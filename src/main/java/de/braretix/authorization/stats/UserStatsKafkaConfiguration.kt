/*
 * Builds the listener container factory that consumes UserActivity JSON records with String keys,
 * starting from the shared consumer settings. The private consumer factory wraps both
 * deserializers so that malformed records become errors for the container to handle. The bean then
 * plugs that factory into a container whose error handler makes no retries.
 */
package de.braretix.authorization.stats

import de.braretix.authorization.kafka.KafkaConsumerConfiguration
import org.apache.kafka.common.serialization.StringDeserializer
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.kafka.annotation.EnableKafka
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory
import org.springframework.kafka.core.ConsumerFactory
import org.springframework.kafka.core.DefaultKafkaConsumerFactory
import org.springframework.kafka.listener.DefaultErrorHandler
import org.springframework.kafka.support.serializer.ErrorHandlingDeserializer
import org.springframework.kafka.support.serializer.JacksonJsonDeserializer
import org.springframework.util.backoff.FixedBackOff

@Configuration
@EnableKafka
class UserStatsKafkaConfiguration(
  private val kafkaConsumerConfiguration: KafkaConsumerConfiguration,
) {
  private fun createConsumerFactory(): ConsumerFactory<String, UserActivity> {
    // Null-valued settings are dropped first, so the non-null assertion in the next step cannot
    // throw.
    val props = kafkaConsumerConfiguration.defaultConsumerConfig()
      .filterValues { it != null }
      .mapValues { it.value!! }
      .toMutableMap()

    val keyDeserializer = ErrorHandlingDeserializer(StringDeserializer())
    val valueDeserializer = ErrorHandlingDeserializer(
      JacksonJsonDeserializer(UserActivity::class.java)
        .apply {
          // Type headers are ignored, so every payload is read as UserActivity whatever its
          // headers say.
          setUseTypeHeaders(false)
        }
    )

    return DefaultKafkaConsumerFactory(props, keyDeserializer, valueDeserializer)
  }

  @Bean
  fun userStatsKafkaListenerContainerFactory(): ConcurrentKafkaListenerContainerFactory<String, UserActivity> {
    val factory = ConcurrentKafkaListenerContainerFactory<String, UserActivity>()

    factory.setConsumerFactory(createConsumerFactory())
    // FixedBackOff(0L, 0L) allows zero retries, so a failing record goes straight to the handler's
    // recovery step.
    factory.setCommonErrorHandler(DefaultErrorHandler(FixedBackOff(0L, 0L)))

    return factory
  }
}
