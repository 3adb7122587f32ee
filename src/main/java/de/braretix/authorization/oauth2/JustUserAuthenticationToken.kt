/*
 * Presents a JustUser and login ID to Spring Security as an always-authenticated token with no
 * granted authorities or credentials.
 */
package de.braretix.authorization.oauth2

import org.springframework.security.authentication.AbstractAuthenticationToken

class JustUserAuthenticationToken(val justUser: JustUser, val loginId: String) :
    AbstractAuthenticationToken(setOf()) {
    override fun getCredentials(): Any? = null
    override fun getPrincipal(): Any = justUser
    override fun isAuthenticated() = true
}
