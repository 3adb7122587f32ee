/*
 * Spring Security provider for the TOTP step that accepts only TOTPAuthentication.
 * TOTPAuthenticationService checks the code and confirms the device first. TrustedDeviceService
 * then decides whether the account may log in for the current request's tenant. On success it
 * returns a new authenticated TOTPAuthentication that keeps the wrapped login and remember flag
 * but has no code.
 */
package de.braretix.authorization.totp

import de.braretix.authorization.trusteddevice.TrustedDeviceService
import de.braretix.authorization.util.CurrentRequest
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.security.authentication.AuthenticationProvider
import org.springframework.security.authentication.LockedException
import org.springframework.security.core.Authentication
import org.springframework.stereotype.Service
import org.springframework.util.Assert

@Service
class TOTPAuthenticationManager(
    val totpAuthenticationService: TOTPAuthenticationService,
    val trustedDeviceService: TrustedDeviceService,
    val currentRequest: CurrentRequest) :
    AuthenticationProvider {

    override fun authenticate(authentication: Authentication): Authentication? {
        // Any other type causes Assert to throw IllegalArgumentException, while supports()
        // declares that only this type is handled.
        Assert.isInstanceOf(TOTPAuthentication::class.java, authentication, "Only TOTPAuthentication is supported")
        val auth = authentication as TOTPAuthentication
        totpAuthenticationService.checkTOTPCodeAndConfirmDevice(auth)
        // A locked account is rejected with LockedException even when the code check above has
        // passed.
        if (!trustedDeviceService.accountMayLogIn(
                auth.getName(),
                currentRequest.tenantId)
        ) {
            LOG.debug("Failed to authenticate since user account is locked due to too many failed logins")
            throw LockedException("Account is locked and has no valid trusted device cookie: " + auth.getName())
        }
        // Omitting the code argument means the returned token carries no credentials.
        return TOTPAuthentication(auth.initial, true, auth.remember)
    }

    override fun supports(authentication: Class<*>): Boolean {
        return TOTPAuthentication::class.java.isAssignableFrom(authentication)
    }

    companion object {
        val LOG: Logger = LoggerFactory.getLogger(TOTPAuthenticationManager::class.java)
    }
}
