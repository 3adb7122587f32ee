package de.braretix.authorization.autologin

import org.springframework.security.core.AuthenticationException

/**
 * As an AuthenticationException it is caught by validateAutoLogin along with account-status
 * failures.
 */
class AutologinException(
    message: String = "Autologin unavailable",
) : AuthenticationException(message) {
    constructor(
        message: String = "Autologin unavailable",
        cause: Throwable,
    ) : super(message, cause)
}
