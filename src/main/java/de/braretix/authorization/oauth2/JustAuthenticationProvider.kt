/*
 * Hooks user lookup through ToroConnector into Spring's username/password authentication and adds
 * trusted-device checks. Spring's base provider calls retrieveUser first, then the
 * pre-authentication checks set in init, then additionalAuthenticationChecks, and fails at the
 * first exception thrown. There is no password comparison in this class: the password only reaches
 * toroConnector.retrieveUser, so a non-null user from toro counts as a password match.
 */
package de.braretix.authorization.oauth2

import de.braretix.authorization.connector.ToroConnector
import de.braretix.authorization.id.TenantId
import de.braretix.authorization.trusteddevice.TrustedDeviceService
import de.braretix.authorization.util.CurrentRequest

import org.slf4j.LoggerFactory
import org.springframework.security.authentication.AccountExpiredException
import org.springframework.security.authentication.DisabledException
import org.springframework.security.authentication.LockedException
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.authentication.dao.AbstractUserDetailsAuthenticationProvider
import org.springframework.security.core.userdetails.UserDetails
import org.springframework.security.core.userdetails.UsernameNotFoundException
import org.springframework.stereotype.Component

/**
 * connects spring with our ToroConnector.
 */
@Component
public class JustAuthenticationProvider(
    val toroConnector: ToroConnector,
    val trustedDeviceService: TrustedDeviceService,
    val currentRequest: CurrentRequest,
) : AbstractUserDetailsAuthenticationProvider() {
    /**
     * Replaces the base class's pre-checks so each rejection is logged. The checks run in a fixed
     * order: locked, then disabled, then expired. A user who is both locked and disabled gets only
     * LockedException.
     */
    init {
        setPreAuthenticationChecks { user ->
            if (!user.isAccountNonLocked) {
                LOG.debug("Failed to authenticate since user account is locked")
                // The message text comes from Spring's message source under the given key, with
                // the second argument used when the key is missing.
                throw LockedException(
                    messages.getMessage(
                        "AbstractUserDetailsAuthenticationProvider.locked",
                        "User account is locked"
                    )
                )
            }
            if (!user.isEnabled) {
                LOG.debug("Failed to authenticate since user account is disabled")
                throw DisabledException(
                    messages.getMessage(
                        "AbstractUserDetailsAuthenticationProvider.disabled",
                        "User is disabled"
                    )
                )
            }
            if (!user.isAccountNonExpired) {
                LOG.debug("Failed to authenticate since user account has expired")
                throw AccountExpiredException(
                    messages.getMessage(
                        "AbstractUserDetailsAuthenticationProvider.expired",
                        "User account has expired"
                    )
                )
            }
        }
    }

    /**
     * The entry point the base class calls. It passes no tenant override and turns the token's
     * credentials into a string to use as the password.
     */
    override fun retrieveUser(
        username: String,
        authentication: UsernamePasswordAuthenticationToken
    ): JustUser = retrieveUser(username, authentication.credentials.toString())

    /**
     * A null from toro is reported as UsernameNotFoundException. With Spring's default
     * hideUserNotFoundExceptions, this surfaces as bad credentials. A tenantId (the password
     * grant's client tenant) is sent to toro instead of the tenant of the current request.
     */
    public fun retrieveUser(
        username: String,
        password: String,
        tenantId: TenantId? = null,
    ): JustUser = toroConnector.retrieveUser(
        username,
        password,
        tenantId,
    ) ?: throw UsernameNotFoundException("null returned from toro when trying to load user $username.")

    /**
     * Runs after the pre-checks on a user that retrieveUser returned. The authentication token is
     * not used.
     */
    override fun additionalAuthenticationChecks(
        userDetails: UserDetails,
        authentication: UsernamePasswordAuthenticationToken
    ) {
        // The tenant comes from the current request, even when retrieveUser was called with a
        // different tenantId. So a password-grant login is checked against the request's tenant.
        if (!trustedDeviceService.accountMayLogIn(userDetails, currentRequest.tenantId)) {
            LOG.debug("Failed to authenticate since account is locked")
            throw LockedException("Account is locked and has no valid trusted device cookie: ${userDetails.username}")
        }
    }

    companion object {
        /**
         * One logger for the class, shared by every instance.
         */
        private val LOG = LoggerFactory.getLogger(JustAuthenticationProvider::class.java)
    }
}
