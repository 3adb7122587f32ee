package de.braretix.authorization.scheduled

import de.braretix.authorization.oauth2.client.ApiTokenService
import de.braretix.authorization.oauth2.client.OauthTokenService
import de.braretix.authorization.sso.IdpConfigurationService
import de.braretix.authorization.stats.UserStatsRepository
import de.braretix.authorization.token.RememberMeTokenRepository
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.context.annotation.Configuration
import org.springframework.scheduling.annotation.EnableScheduling
import org.springframework.scheduling.annotation.Scheduled
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * All jobs exist only when just.auth.scheduledJobs.enabled is "true". A missing property leaves
 * them off.
 */
@EnableScheduling
@ConditionalOnProperty(
    value = ["just.auth.scheduledJobs.enabled"],
    havingValue = "true",
    matchIfMissing = false
)
/**
 * Both Duration placeholders have no default, so startup fails when the jobs are enabled but those
 * properties are unset.
 */
@Configuration
class ScheduledJobs(
    @Value("\${just.auth.scheduledJobs.cleanupOauthTokensAfter}")
    private val oauthTokensExpiredSince: Duration,

    @Value("\${just.auth.scheduledJobs.cleanupRememberMeTokensAfter}")
    private val rememberMeTokensExpiredSince: Duration,

    private val oauthTokenService: OauthTokenService,

    private val rememberMeTokenRepository: RememberMeTokenRepository,

    private val userStatsRepository: UserStatsRepository,

    private val apiTokenService: ApiTokenService,

    private val idpConfigurationService: IdpConfigurationService,
) {
    /**
     * Deletes all expired tokens from the DB.
     * To be deleted, the token must be expired for [oauthTokensExpiredSince]
     */
    @Scheduled(fixedDelay = 1, timeUnit = TimeUnit.DAYS)
    fun deleteExpiredOauthTokens() {
        // fixedDelay counts one day from the end of the previous run, and the first run starts
        // right after startup.
        oauthTokenService.deleteExpiredTokens(expiredFor = oauthTokensExpiredSince)
    }

    /**
     * Deletes all expired tokens from the DB.
     * To be deleted, the token must be expired for [rememberMeTokensExpiredSince]
     */
    @Scheduled(fixedDelay = 1, timeUnit = TimeUnit.DAYS)
    fun deleteExpiredRememberMeTokens() {
        // Uses the same one-day fixed delay as the OAuth token cleanup, but with its own retention
        // period.
        rememberMeTokenRepository.deleteExpiredTokens(expiredFor = rememberMeTokensExpiredSince)
    }

    /**
     * Deletes user statistics from DB for deleted profiles.
     */
    @Scheduled(fixedDelay = 1, timeUnit = TimeUnit.DAYS)
    fun deleteUserStatsFromDeletedProfiles() {
        userStatsRepository.deleteStatsFromDeletedProfiles()
    }

    /**
     * Checks for SCIM tokens which are expiring soon or already expired.
     * Runs daily at 10:00 AM.
     */
    @Scheduled(cron = "0 0 10 * * *")
    fun checkScimTokenExpiry() {
        // Cron fields are second, minute, hour, day, month, weekday. With no zone given, 10:00 is
        // the server's default time zone.
        apiTokenService.checkScimTokenExpiry()
    }

    /**
     * Checks for SSO IdP configurations which are expiring soon or already expired.
     * Runs daily at 10:00 AM.
     */
    @Scheduled(cron = "0 0 10 * * *")
    fun checkIdpConfigurationExpiry() {
        // Shares the 10:00 trigger with the SCIM check.
        idpConfigurationService.checkIdpConfigurationExpiry()
    }
}
