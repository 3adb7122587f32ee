package de.braretix.authorization.config

import de.braretix.authorization.oauth2.TokenCleanupScheduler
import de.braretix.authorization.oauth2.client.OauthTokenService
import de.braretix.authorization.stats.UserStatsRepository
import de.braretix.authorization.token.RememberMeTokenRepository
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.scheduling.annotation.EnableScheduling
import java.time.Duration

/**
 * Scheduling runs only when the property is exactly "true". If the property is missing, no cleanup
 * jobs run.
 */
// Older version of scheduled/ScheduledJobs, which registers these jobs; no @Configuration, so they run once.
@EnableScheduling
@ConditionalOnProperty(value = ["just.auth.scheduledJobs.enabled"], havingValue = "true", matchIfMissing = false)
class ScheduledJobsConfiguration {

    /**
     * Neither duration has a default. With jobs enabled, a missing property stops startup. Values
     * use Spring Boot duration syntax, for example "7d".
     */
    @Bean
    fun tokenCleanupScheduler(tokenService: OauthTokenService,
                              @Value("\${just.auth.scheduledJobs.cleanupOauthTokensAfter}")
                              oauthTokensExpiredSince: Duration,
                              rememberMeTokenRepository: RememberMeTokenRepository,
                              @Value("\${just.auth.scheduledJobs.cleanupRememberMeTokensAfter}")
                              rememberMeTokensExpiredSince: Duration,
                              userStatsRepository: UserStatsRepository) =
        TokenCleanupScheduler(tokenService, oauthTokensExpiredSince, rememberMeTokenRepository, rememberMeTokensExpiredSince, userStatsRepository)

}
