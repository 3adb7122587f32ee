/*
 * Extends Spring Security's persistent-token remember-me service with a cookie that holds a series
 * and a token value. A login stores a new series and sets the cookie. Each cookie login checks the
 * value against the stored row, refreshes the row's date and sets a new value under the same
 * series. A mismatch, or a logout with the current value, deletes the series. A one-hour Caffeine
 * cache keyed by "series:token" maps an accepted pair to its user, so a repeat of a pair that was
 * just rotated still logs in. Rows whose username is not a valid profile id are rewritten to hold
 * the profile id on their next cookie login.
 */
package de.braretix.authorization.totp

import com.github.benmanes.caffeine.cache.Cache
import com.github.benmanes.caffeine.cache.Caffeine
import com.google.common.annotations.VisibleForTesting
import de.braretix.authorization.connector.PermissionConnector
import de.braretix.authorization.id.ProfileId
import de.braretix.authorization.oauth2.JustUser
import de.braretix.authorization.oauth2.JustUserDetailService
import de.braretix.authorization.oauth2.client.oauth2Authorization.maskTokenForLogging
import de.braretix.authorization.token.RememberMeTokenRepository
import de.braretix.authorization.token.RememberMeTokens
import de.braretix.authorization.util.CurrentRequest
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.update
import org.jetbrains.exposed.v1.jdbc.transactions.transaction
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.dao.DataAccessException
import org.springframework.security.core.Authentication
import org.springframework.security.core.userdetails.UserDetails
import org.springframework.security.web.authentication.rememberme.CookieTheftException
import org.springframework.security.web.authentication.rememberme.InvalidCookieException
import org.springframework.security.web.authentication.rememberme.PersistentRememberMeToken
import org.springframework.security.web.authentication.rememberme.PersistentTokenBasedRememberMeServices
import org.springframework.security.web.authentication.rememberme.RememberMeAuthenticationException
import java.time.Duration
import java.util.Date

class TOTPAwareRememberMeService(
    key: String,
    private val userDetailService: JustUserDetailService,
    private val rememberMeTokenRepository: RememberMeTokenRepository,
    private val permissionConnector: PermissionConnector,
    private val currentRequest: CurrentRequest
) :
    PersistentTokenBasedRememberMeServices(key, userDetailService, rememberMeTokenRepository) {
    /**
     * Entries expire one hour after they are written. Only processAutoLoginCookie adds entries.
     * Mismatch and logout remove entries by series prefix.
     */
    val cookieCache: Cache<String, UserDetails> =
        Caffeine.newBuilder()
            .expireAfterWrite(Duration.ofHours(REMEMBER_ME_TOKEN_CACHE_MAX_HOURS))
            .build()

    companion object {
        private const val REMEMBER_ME_TOKEN_CACHE_MAX_HOURS = 1L
        // Converts tokenValiditySeconds to milliseconds for the expiry check against the row's
        // date.
        private const val MILLISECONDS_PER_SECOND = 1000L
        val LOG: Logger = LoggerFactory.getLogger(TOTPAwareRememberMeService::class.java)
    }

    override fun loginSuccess(
        request: HttpServletRequest,
        response: HttpServletResponse,
        successfulAuthentication: Authentication,
    ) {
        // Only an authenticated JustUser principal is checked for super admin. Any other principal
        // falls through to the normal handling.
        if (successfulAuthentication.isAuthenticated
            && successfulAuthentication.principal is JustUser
            && permissionConnector.isSuperAdmin((successfulAuthentication.principal as JustUser).profileId)
        ) {
            // skip remember me tokens for super admins
            return
        }
        // A TOTPAuthentication skips super.loginSuccess, so the base class's remember-me request
        // parameter is never read for it. Its own remember flag decides whether a cookie is
        // issued.
        if (successfulAuthentication is TOTPAuthentication) {
            if (successfulAuthentication.remember && successfulAuthentication.authenticated) {
                onLoginSuccess(request, response, successfulAuthentication)
            }
        } else {
            super.loginSuccess(request, response, successfulAuthentication)
        }
    }

    override fun onLoginSuccess(
        request: HttpServletRequest,
        response: HttpServletResponse,
        successfulAuthentication: Authentication,
    ) {
        val user = successfulAuthentication.principal as? JustUser
        // A JustUser principal is stored under its profile id. Other principals are stored under
        // their name, which processAutoLoginCookie migrates later.
        val username =
            user?.profileId?.toTypedString() ?: successfulAuthentication.name

        try {
            val token =
                PersistentRememberMeToken(
                    username,
                    generateSeriesData(),
                    generateTokenData(),
                    Date(),
                )
            // If createNewToken throws, setCookie is never reached. The error is only logged, and
            // the login proceeds without a cookie.
            rememberMeTokenRepository.createNewToken(token)
            setCookie(arrayOf(token.series, token.tokenValue), tokenValiditySeconds, request, response)
        } catch (e: DataAccessException) {
            LOG.error("Failed to save persistent remember-me token", e)
        }
    }

    /**
     * Serializes every cookie login on this instance, so the cache lookup, comparison and rotation
     * for one request finish before the next request starts. Example: request A presents (S, T1),
     * rotates the row to T2 and caches "S:T1". A concurrent request B with (S, T1) then hits the
     * cache instead of the mismatch branch.
     */
    @Synchronized
    override fun processAutoLoginCookie(
        cookieTokens: Array<String>,
        request: HttpServletRequest,
        response: HttpServletResponse,
    ): UserDetails {
        // A cookie must decode to exactly a series and a token value.
        if (cookieTokens.size != 2) {
            throw InvalidCookieException("Cookie token did not contain 2 tokens, but contained '" + listOf(cookieTokens) + "'")
        }
        val presentedSeries = cookieTokens[0]
        val presentedToken = cookieTokens[1]
        val cacheKey = "$presentedSeries:$presentedToken"
        // A cache hit returns the stored user without an expiry check or a rotation, for up to an
        // hour after the write.
        val cached = cookieCache.getIfPresent(cacheKey)
        if (cached != null) {
            return cached
        }
        // An unknown series throws before the try block, so it reaches the caller without
        // conversion to InvalidCookieException.
        val token = rememberMeTokenRepository.getTokenForSeries(presentedSeries)
            ?: throw RememberMeAuthenticationException(
                "No persistent token found for series id: $presentedSeries",
            )
        val requestDetails = listOf(
            "method=${request.method}",
            "path=${request.requestURI}",
            "userAgent=${request.getHeader("User-Agent")}",
        ).joinToString(" ")

        // We have a match for this user/series combination
        try {
            // The series exists but the value differs: the row and every cached pair of the series
            // are deleted. Tokens are masked before logging.
            if (presentedToken != token.tokenValue) {
                LOG.error(
                    "CookieTheftException (remember-me series/token mismatch): " +
                        "user={} series={} presentedToken={} storedTokenValue={} storedLastUsed={} " +
                        "msSinceStoredTokenWritten={} rememberCookieCount={} request=[{}]",
                    token.username,
                    maskTokenForLogging(presentedSeries),
                    maskTokenForLogging(presentedToken),
                    maskTokenForLogging(token.tokenValue),
                    token.date.toInstant(),
                    System.currentTimeMillis() - token.date.time,
                    request.cookies?.count { it.name == cookieName } ?: 0,
                    requestDetails,
                )
                rememberMeTokenRepository.removeTokenBySeries(presentedSeries)
                // The trailing colon keeps series "ab" from matching a key such as "abc:x".
                cookieCache.asMap().keys.removeIf { it.startsWith("$presentedSeries:") }
                throw CookieTheftException(
                    messages.getMessage(
                        "PersistentTokenBasedRememberMeServices.cookieStolen",
                        "Invalid remember-me token (Series/token) mismatch. Implies previous cookie " +
                            "theft attack.",
                    ),
                )
            }
            // The row's date is refreshed on each rotation, so validity counts from the last use.
            // Example: with 3600 seconds, a row dated at t ms is rejected once the clock passes t
            // + 3,600,000.
            if (token.date.time + (tokenValiditySeconds * MILLISECONDS_PER_SECOND) < System.currentTimeMillis()) {
                throw RememberMeAuthenticationException("Remember-me login has expired")
            }
            // Runs before the new value is written, so the row already holds the profile id when
            // rotation happens.
            val profileId = migrateEmailToProfileId(token)

            // Token also matches, so login is valid. Update the token value, keeping the
            // *same* series number.
            val newToken =
                PersistentRememberMeToken(
                    profileId.toTypedString(),
                    token.series,
                    generateTokenData(),
                    Date(),
                )
            // updateToken takes no username. The stored username is the one
            // migrateEmailToProfileId just wrote.
            rememberMeTokenRepository.updateToken(newToken.series, newToken.tokenValue, newToken.date)
            setCookie(
                arrayOf(newToken.series, newToken.tokenValue),
                tokenValiditySeconds,
                request,
                response,
            )
            val userDetails = userDetailService.loadUserById(profileId)
            // The user is cached under the old pair, which the row no longer holds.
            cookieCache.put(cacheKey, userDetails)
            LOG.info(
                "Rotated remember-me token: series={} oldToken={} newToken={} previousLastUsed={} request=[{}]",
                maskTokenForLogging(presentedSeries),
                maskTokenForLogging(presentedToken),
                maskTokenForLogging(newToken.tokenValue),
                token.date.toInstant(),
                requestDetails,
            )
            return userDetails
        } catch (e: CookieTheftException) {
            // Callers only ever see InvalidCookieException, whatever the cause in this block.
            throw InvalidCookieException("caught CookieTheftException")
        } catch (e: RememberMeAuthenticationException) {
            // Expiry and other remember-me failures are logged with the stack trace before
            // conversion.
            LOG.error(
                "Exception during rememberme logging: series={} user={} storedLastUsed={} request=[{}]",
                maskTokenForLogging(presentedSeries),
                token.username,
                token.date.toInstant(),
                requestDetails,
                e,
            )
            throw InvalidCookieException("caught RememberMeAuthenticationException")
        }
    }

    /**
     * A valid profile id string is parsed directly. Any other username is looked up as a login
     * name, within the current request's tenant when there is one. The resulting id is then
     * written to this series' row in its own transaction, even when it is unchanged.
     */
    private fun migrateEmailToProfileId(token: PersistentRememberMeToken): ProfileId {
        val profileId =
            if (ProfileId.isValid(token.username)) {
                ProfileId.fromString(token.username)
            } else {
                val tenantId = currentRequest.tenantId
                if (tenantId == null) {
                    userDetailService.loadUserByUsername(token.username)
                } else {
                    userDetailService.loadUserByUsernameAndTenant(token.username, tenantId)
                }.profileId
            }
        transaction {
            RememberMeTokens.update(
                where = { RememberMeTokens.series eq token.series },
            ) {
                it[username] = profileId.toTypedString()
            }
        }
        return profileId
    }

    @Synchronized
    override fun logout(
        request: HttpServletRequest,
        response: HttpServletResponse,
        authentication: Authentication?,
    ) {
        // The base class cancels the cookie. Passing null stops it from removing every token of
        // the user, so only this cookie's series is considered below.
        super.logout(request, response, null)
        // Without a remember-me cookie there is nothing more to delete.
        val rememberMeCookie = extractRememberMeCookie(request) ?: return
        val cookieTokens =
            try {
                decodeCookie(rememberMeCookie)
            } catch (e: InvalidCookieException) {
                LOG.error("Unable to decode remember-me cookie during logout", e)
                return
            }
        // Same two-part rule as in processAutoLoginCookie.
        if (cookieTokens.size != 2) {
            LOG.error("Remember-me cookie has unexpected token count during logout")
            return
        }
        val series = cookieTokens[0]
        val token = cookieTokens[1]
        // A series already deleted, for example by a mismatch, leaves nothing to do.
        val persistedToken = rememberMeTokenRepository.getTokenForSeries(series) ?: return
        // Only a cookie holding the current token value deletes its series. A stale cookie leaves
        // the rotated series in place. Every cached pair of the deleted series goes with it, so an
        // older cookie can no longer authenticate either.
        if (persistedToken.tokenValue == token) {
            rememberMeTokenRepository.removeTokenBySeries(series)
            cookieCache.asMap().keys.removeIf { it.startsWith("$series:") }
        }
    }

    fun rememberMeRequested(request: HttpServletRequest): Boolean {
        // Public wrapper around the protected base-class check, using the configured parameter
        // name.
        return super.rememberMeRequested(request, parameter)
    }

    @VisibleForTesting
    fun invalidateCache() {
        // Drops every cached pair, so the next cookie login must go to the repository.
        cookieCache.invalidateAll()
    }

    // Exposing decodeCookie method for testing
    @VisibleForTesting
    fun decodeRememberMeCookie(cookieValue: String): Array<String> {
        // decodeCookie is protected in the base class. This wrapper exposes it without any change.
        return decodeCookie(cookieValue)
    }
}
