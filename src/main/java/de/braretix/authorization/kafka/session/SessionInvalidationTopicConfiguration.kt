/*
 * Declares the session invalidation topic as a NewTopic bean with one partition and one replica,
 * so that Spring's Kafka admin can create the topic when it is missing.
 */
package de.braretix.authorization.kafka.session

import org.apache.kafka.clients.admin.NewTopic
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.kafka.config.TopicBuilder

@Configuration
class SessionInvalidationTopicConfiguration {
    @Bean
    fun sessionInvalidationTopic(): NewTopic =
        TopicBuilder
            .name(SessionInvalidationProducer.TOPIC)
            .partitions(1)
            .replicas(1)
            .config("cleanup.policy", "delete")
            .config("retention.ms", TWO_HOURS_IN_MS)
            .config("segment.ms", ONE_HOUR_IN_MS)
            .build()

    companion object {
        private const val TWO_HOURS_IN_MS = "7200000"
        private const val ONE_HOUR_IN_MS = "3600000"
    }
}
