/*
 * Authenticates requests by checking opaque tokens with the given introspector, using one
 * authentication manager that serves every request.
 */
package de.braretix.authorization.oauth2.client

import jakarta.servlet.http.HttpServletRequest
import org.springframework.security.authentication.AuthenticationManager
import org.springframework.security.authentication.AuthenticationManagerResolver
import org.springframework.security.authentication.ProviderManager
import org.springframework.security.oauth2.server.resource.authentication.OpaqueTokenAuthenticationProvider
import org.springframework.security.oauth2.server.resource.introspection.OpaqueTokenIntrospector

class JustAuthenticationManagerResolver(
    introspector: OpaqueTokenIntrospector
) : AuthenticationManagerResolver<HttpServletRequest> {

    /**
     * Built once at construction, so each request shares this ProviderManager, whose single
     * provider checks bearer tokens through the introspector.
     */
    private val authenticationManager: AuthenticationManager = ProviderManager(OpaqueTokenAuthenticationProvider(introspector))

    /**
     * The request is ignored, so no request gets a different manager.
     */
    override fun resolve(context: HttpServletRequest): AuthenticationManager = authenticationManager
}
