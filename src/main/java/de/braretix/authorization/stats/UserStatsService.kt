/*
 * Records user activity timestamps through the repository. Access events arrive from Kafka and are
 * stored with the time carried in the event, while login calls are stamped with the current time.
 * Each path writes one column for one profile.
 */
package de.braretix.authorization.stats

import de.braretix.authorization.id.ProfileId
import java.time.Instant
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.kafka.annotation.KafkaListener
import org.springframework.messaging.handler.annotation.Payload
import org.springframework.stereotype.Service

@Service
class UserStatsService(private val userStatsRepository: UserStatsRepository) {

    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(UserStatsService::class.java)
    }

    @KafkaListener(
        id = "just.auth.userStatsConsumer",
        containerFactory = "userStatsKafkaListenerContainerFactory",
        topics = ["just.stats.userStats"])
    internal fun listen(@Payload activity: UserActivity) {
        LOG.debug("Received user stats activity: {}", activity)
        // Kotlin requires this when over the enum to be exhaustive, so a new UserActivityType
        // fails to compile until it is mapped here.
        when (activity.userActivityType) {
            UserActivityType.ACCESS_MOBILE -> userStatsRepository.updateLastAccessMobile(activity.profileId,
                activity.timestamp)

            UserActivityType.ACCESS_DESKTOP -> userStatsRepository.updateLastAccessDesktop(activity.profileId,
                activity.timestamp)
        }
    }

    fun updateLastLoginMobile(profileId: ProfileId) {
        // Uses the server clock at call time, unlike listen, which keeps the event's own
        // timestamp.
        val instant = Instant.now()
        userStatsRepository.updateLastLoginMobile(profileId, instant)
    }

    fun updateLastLoginDesktop(profileId: ProfileId) {
        val instant = Instant.now()
        userStatsRepository.updateLastLoginDesktop(profileId, instant)
    }
}
