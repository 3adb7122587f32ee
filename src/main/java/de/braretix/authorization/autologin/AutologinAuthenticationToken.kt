/*
 * Unauthenticated token that carries the autologin path as its principal, with no authorities or
 * credentials.
 */
package de.braretix.authorization.autologin

import org.springframework.security.authentication.AbstractAuthenticationToken

class AutologinAuthenticationToken(val path: String) : AbstractAuthenticationToken(emptyList()) {
    override fun getPrincipal(): String = path
    override fun getCredentials(): Any? = null
}
