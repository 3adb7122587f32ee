/*
 * Completes logout by clearing the security context and choosing where to send the browser. For a
 * `JustUserAuthenticationToken`, the stored authorization is looked up by login ID and removed. If
 * that authorization held an external OIDC ID token and registration ID, and the IdP configuration
 * for that registration has a non-blank end-session endpoint, the browser is redirected there for
 * single logout. Every other path ends at "/loggedOut".
 */
package de.braretix.authorization.config

import de.braretix.authorization.oauth2.JustUserAuthenticationToken
import de.braretix.authorization.oauth2.client.Oauth2AuthorizationService
import de.braretix.authorization.sso.IdpConfigurationService
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import java.net.URI
import java.nio.charset.StandardCharsets
import org.springframework.security.core.Authentication
import org.springframework.security.web.DefaultRedirectStrategy
import org.springframework.security.web.authentication.logout.LogoutSuccessHandler
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler
import org.springframework.stereotype.Service
import org.springframework.web.util.UriComponentsBuilder

@Service
class JustLogoutSuccessHandler(val authorizationService: Oauth2AuthorizationService,
                               val idpConfigurationService: IdpConfigurationService) : LogoutSuccessHandler {
    /**
     * One instance of each helper is created per bean and used for every logout request.
     */
    val redirectStrategy = DefaultRedirectStrategy()
    val securityContextLogoutHandler = SecurityContextLogoutHandler()

    override fun onLogoutSuccess(
        request: HttpServletRequest,
        response: HttpServletResponse,
        authentication: Authentication?
    ) {
        // Runs for every authentication type, including null, before any redirect is chosen.
        securityContextLogoutHandler.logout(request, response, authentication)
        if (authentication is JustUserAuthenticationToken) {
            // A null result means no authorization was found, or it lacked the OIDC attributes. In
            // both cases the user gets the local logged-out page.
            val (registrationId, tokenValue) = invalidateAuthorizationAndReturnRedirectValues(authentication)
                    ?: return redirectStrategy.sendRedirect(request, response, "/loggedOut")

            // A missing configuration, a missing endpoint or a blank one all become null, which
            // leads to the local fallback below.
            val endSessionEndpoint = idpConfigurationService.findConfiguration(registrationId)?.endSessionEndpoint
                ?.takeIf { it.isNotBlank() }
            // `URI.create` throws `IllegalArgumentException` if the configured endpoint is not a
            // valid URI.
            val redirectUrl = endSessionEndpoint?.let { URI.create(it) }?.let { uri ->
                val builder = UriComponentsBuilder.fromUri(uri)
                builder.queryParam("id_token_hint", tokenValue)
                builder.queryParam("post_logout_redirect_uri", postLogoutRedirectUri(request))
                // Encodes the added query values as UTF-8, giving
                // `<endpoint>?id_token_hint=<token>&post_logout_redirect_uri=<scheme>://<host><LOGGED_OUT_URL>`.
                builder.encode(StandardCharsets.UTF_8)
                builder.build().toUri()
            } ?: return redirectStrategy.sendRedirect(request, response, "/loggedOut")

            return redirectStrategy.sendRedirect(request, response, redirectUrl.toString())
        } else {
            redirectStrategy.sendRedirect(request, response, "/loggedOut")
        }
    }

    /**
     * Uses only the request's scheme and server name around the logged-out path. No port is set.
     */
    private fun postLogoutRedirectUri(request: HttpServletRequest): URI {
        val builder = UriComponentsBuilder.fromPath(JustOauthClients.LOGGED_OUT_URL)
        builder.scheme(request.scheme)
        builder.host(request.serverName)
        return builder.build().toUri()
    }

    /**
     * The authorization is removed whenever it is found, even when the OIDC values are missing and
     * null is returned.
     */
    private fun invalidateAuthorizationAndReturnRedirectValues(authentication: JustUserAuthenticationToken): OIDCRedirectValues? {
        val loginId = authentication.loginId
        val authorization = authorizationService.findById(loginId)
        if(authorization != null) {
            val idTokenValue = authorization.attributes["externalOidcIdTokenValue"]?.toString()
            val registrationId = authorization.attributes["externalOidcRegistrationId"]?.toString()
            authorizationService.remove(authorization)
            if (registrationId != null && idTokenValue != null) {
                return OIDCRedirectValues(registrationId, idTokenValue)
            }
        }
        return null
    }

    /**
     * Destructured at the call site into registration ID and ID token value.
     */
    data class OIDCRedirectValues(val registrationId: String, val tokenValue: String)
}
