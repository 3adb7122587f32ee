/*
 * Publishes session invalidation records through the KafkaTemplate, using the session id as both
 * key and value. The future returned by send is ignored, so asynchronous delivery failures are not
 * reported to the caller.
 */
package de.braretix.authorization.kafka.session

import org.slf4j.LoggerFactory
import org.springframework.kafka.core.KafkaTemplate
import org.springframework.stereotype.Component

@Component
class SessionInvalidationProducer(
    private val kafkaTemplate: KafkaTemplate<String, String>,
) {
    fun sendInvalidation(sessionId: String) {
        LOG.info("Sending session invalidation")
        kafkaTemplate.send(TOPIC, sessionId, sessionId)
    }

    companion object {
        const val TOPIC = "just.auth.session.invalidation"
        private val LOG = LoggerFactory.getLogger(SessionInvalidationProducer::class.java)
    }
}
