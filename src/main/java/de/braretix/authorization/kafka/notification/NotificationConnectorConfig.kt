/*
 * Wraps the injected string-keyed KafkaCleaningProducer in a NotificationKafkaProducer and exposes
 * it as the NotificationProducer bean, so callers depend only on the NotificationProducer type.
 */
package de.braretix.authorization.kafka.notification

import de.braretix.kafka.client.KafkaCleaningProducer
import de.braretix.notificationclient.NotificationKafkaProducer
import de.braretix.notificationclient.NotificationProducer
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class NotificationConnectorConfig(
    val kafkaCleaningProducer: KafkaCleaningProducer<String, String>,
) {
    @Bean
    open fun notificationProducer(): NotificationProducer = NotificationKafkaProducer(kafkaCleaningProducer)
}
