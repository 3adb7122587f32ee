/*
 * Decides whether an account may log in and records failed login attempts, resolving the user by
 * name, within a tenant when one is given. A failed attempt raises the profile's failure count,
 * and the lock service then decides from that count whether to lock the account. A locked account
 * is still let in when the current servlet request carries a trusted-device cookie whose token the
 * token service accepts for that same profile. Names that cannot be resolved are neither counted
 * nor allowed to log in.
 */
package de.braretix.authorization.trusteddevice

import de.braretix.authorization.id.ProfileId
import de.braretix.authorization.id.TenantId
import de.braretix.authorization.oauth2.JustUser
import de.braretix.authorization.oauth2.JustUserDetailService

import java.time.Duration

import org.slf4j.LoggerFactory
import org.springframework.security.core.userdetails.UserDetails
import org.springframework.stereotype.Service
import org.springframework.web.context.request.RequestContextHolder
import org.springframework.web.context.request.ServletRequestAttributes
import org.springframework.web.util.WebUtils

@Service
class TrustedDeviceService(
    private val accountFailedLoginService: AccountFailedLoginService,
    private val accountLockService: AccountLockService,
    private val trustedDeviceTokenService: TrustedDeviceTokenService,
    private val userDetailService: JustUserDetailService
) {
    /**
     * Any exception from the lookup, including a user not being found, is turned into null, so
     * callers see unknown names as absent instead of failing.
     */
    private fun findUser(attemptingUser: String, tenantId: TenantId?): JustUser? {
        return runCatching {
            if (tenantId != null) {
                userDetailService.loadUserByUsernameAndTenant(attemptingUser, tenantId)
            } else {
                userDetailService.loadUserByUsername(attemptingUser)
            }
        }.getOrNull()
    }

    public fun countFailedAuthentication(attemptingUser: String, tenantId: TenantId?) {
        // Unresolvable names return early, so no failure count exists for accounts that are not
        // found.
        val user = findUser(attemptingUser, tenantId) ?: return
        val failedLoginCount = accountFailedLoginService.countFailedLoginAttempt(user.profileId)
        LOG.info("Failed login attempt. {}", failedLoginCount.toString())
        // The lock service receives only the new count, not the profile id.
        accountLockService.lockAccountIfNecessary(failedLoginCount)
    }

    fun accountMayLogIn(loginNameOrEmail: String, tenantId: TenantId?): Boolean {
        val user = findUser(loginNameOrEmail, tenantId)
        return if (user != null) {
            accountMayLogIn(user)
        } else false
    }

    /**
     * Details that are not a JustUser are loaded again by username, so the profile id needed for
     * the lock and token checks becomes available.
     */
    fun accountMayLogIn(user: UserDetails, tenantId: TenantId?): Boolean {
        return when (user) {
            is JustUser -> accountMayLogIn(user)
            else -> accountMayLogIn(user.username, tenantId)
        }
    }

    /**
     * Unlocked gives true whatever the cookie holds; locked without a cookie gives false; locked
     * with a cookie gives the token check's result.
     */
    private fun accountMayLogIn(user: JustUser): Boolean {
        val accountIsLocked = accountLockService.isAccountLocked(user.profileId)
        val trustedDeviceToken = getCurrentTrustedDeviceCookie()
        // a locked account may still log in from a device holding a valid token for it
        return if (trustedDeviceToken != null && accountIsLocked) {
            trustedDeviceTokenService.isTokenValidForUser(trustedDeviceToken, user.profileId)
        } else !accountIsLocked
    }

    fun issueTrustedDeviceToken(profileId: ProfileId, lifetime: Duration): String? {
        return trustedDeviceTokenService.issueToken(profileId, lifetime)
    }

    /**
     * Returns null when no servlet request is bound to the current thread or the request has no
     * cookie with this name.
     */
    fun getCurrentTrustedDeviceCookie(): String? {
        val attributes = RequestContextHolder.getRequestAttributes()
        if (attributes is ServletRequestAttributes) {
            attributes.request.let { request ->
                return WebUtils.getCookie(request, TRUSTED_DEVICE)?.value
            }
        }
        return null
    }

    companion object {
        const val TRUSTED_DEVICE = "trusted-device"
        private val LOG = LoggerFactory.getLogger(TrustedDeviceService::class.java)
    }
}
