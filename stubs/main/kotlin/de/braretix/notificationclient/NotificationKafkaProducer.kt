// Stand-in for the company library de.braretix.notificationclient, which no registry serves: written from the calls in src/.
// Each notification goes as JSON, keyed by its tenant id, to the topic "just.notification".
package de.braretix.notificationclient

import de.braretix.kafka.client.KafkaCleaningProducer
import de.braretix.notificationclient.model.Notification
import tools.jackson.databind.json.JsonMapper

interface NotificationProducer {
    fun dispatchNotification(notification: Notification)
}

class NotificationKafkaProducer(private val producer: KafkaCleaningProducer<String, String>) : NotificationProducer {
    override fun dispatchNotification(notification: Notification) =
        producer.send(TOPIC, notification.tenantId.toString(), MAPPER.writeValueAsString(notification))

    companion object {
        const val TOPIC = "just.notification"
        private val MAPPER = JsonMapper()
    }
}
