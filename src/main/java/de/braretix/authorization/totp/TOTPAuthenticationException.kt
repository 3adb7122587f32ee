/*
 * An authentication failure for the TOTP step, built only from a message.
 */
package de.braretix.authorization.totp

import org.springframework.security.core.AuthenticationException

class TOTPAuthenticationException : AuthenticationException {
    constructor(message: String) : super(message)
}
