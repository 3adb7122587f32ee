/*
 * Authentication failure for unusable autologin paths or profiles; both constructors default the
 * message to "Autologin unavailable".
 */
package de.braretix.authorization.autologin

import org.springframework.security.core.AuthenticationException

class AutologinException : AuthenticationException {
    constructor(message: String = "Autologin unavailable") : super(message)

    constructor(
        message: String = "Autologin unavailable",
        cause: Throwable,
    ) : super(message, cause)
}
