/*
 * Three independent daily jobs purge stale data, each handing its work to one service or
 * repository; the two token jobs pass their injected Duration through unchanged, and the stats job
 * takes no parameter.
 */
package de.braretix.authorization.oauth2

import de.braretix.authorization.oauth2.client.OauthTokenService
import de.braretix.authorization.stats.UserStatsRepository
import de.braretix.authorization.token.RememberMeTokenRepository
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.springframework.scheduling.annotation.Scheduled

/**
 * Regularly removes expired tokens etc
 */
class TokenCleanupScheduler(
    private val oauthTokenService: OauthTokenService,
    private val oauthTokensExpiredSince: Duration,
    private val rememberMeTokenRepository: RememberMeTokenRepository,
    private val rememberMeTokenExpiredSince: Duration,
    private val userStatsRepository: UserStatsRepository
) {
    /**
     * The one-day fixed delay counts from the end of the previous run, so runs of one method never
     * overlap; with no initial delay, the first run starts as soon as scheduling begins.
     */
    @Scheduled(fixedDelay = 1, timeUnit = TimeUnit.DAYS)
    fun deleteExpiredOauthTokens() {
        oauthTokenService.deleteExpiredTokens(oauthTokensExpiredSince)
    }

    @Scheduled(fixedDelay = 1, timeUnit = TimeUnit.DAYS)
    fun deleteExpiredRememberMeTokens() {
        rememberMeTokenRepository.deleteExpiredTokens(rememberMeTokenExpiredSince)
    }

    @Scheduled(fixedDelay = 1, timeUnit = TimeUnit.DAYS)
    fun deleteUserStatsFromDeletedProfiles() {
        userStatsRepository.deleteStatsFromDeletedProfiles()
    }
}
