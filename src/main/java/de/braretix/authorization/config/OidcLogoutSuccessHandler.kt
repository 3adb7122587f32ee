/*
 * Finishes an OIDC logout once the logout request has been authenticated: it chooses where to
 * redirect, removes the stored authorizations tied to this login, clears the session and cookies
 * through LogoutService, and then redirects. By default the redirect goes to the tenant's default
 * target URL. The client's post-logout redirect URI is used only when the token is authenticated
 * and carries one. Removing authorizations is best effort, so a failure there is logged and the
 * logout still completes.
 */
package de.braretix.authorization.config

import de.braretix.authorization.tenant.TenantService
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import java.nio.charset.StandardCharsets
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.security.core.Authentication
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService
import org.springframework.security.oauth2.server.authorization.OAuth2TokenType
import org.springframework.security.oauth2.server.authorization.oidc.authentication.OidcLogoutAuthenticationToken
import org.springframework.security.web.DefaultRedirectStrategy
import org.springframework.security.web.authentication.AuthenticationSuccessHandler
import org.springframework.util.StringUtils
import org.springframework.web.util.UriComponentsBuilder
import org.springframework.web.util.UriUtils

class OidcLogoutSuccessHandler(
    private val tenantService: TenantService,
    private val authorizationService: OAuth2AuthorizationService,
    private val logoutService: LogoutService,
) : AuthenticationSuccessHandler {

    override fun onAuthenticationSuccess(
        request: HttpServletRequest,
        response: HttpServletResponse,
        authentication: Authentication,
    ) {
        // The cast throws ClassCastException for any other Authentication type, so this handler
        // only works where the OIDC logout endpoint produces the authentication.
        val oidcLogoutAuthentication = authentication as OidcLogoutAuthenticationToken

        // Fall back to the tenant's default target url unless the client asked for a post logout redirect
        var redirectUri = tenantService.buildDefaultTargetUrl()

        if (oidcLogoutAuthentication.isAuthenticated && StringUtils.hasText(oidcLogoutAuthentication.postLogoutRedirectUri)) {
            // build(true) treats the components as already encoded, so the state is encoded by
            // hand first; for example, state "a b" on ".../bye" becomes ".../bye?state=a%20b".
            redirectUri =
                UriComponentsBuilder.fromUriString(oidcLogoutAuthentication.postLogoutRedirectUri!!).apply {
                    if (StringUtils.hasText(oidcLogoutAuthentication.state)) {
                        queryParam("state", UriUtils.encode(oidcLogoutAuthentication.state!!, StandardCharsets.UTF_8))
                    }
                }.build(true).toUriString()
        }

        // Authorizations are removed before the session and cookies are cleared, and the redirect
        // is sent only after both.
        removeAuthorizations(oidcLogoutAuthentication)
        logoutService.clearSessionAndCookies(request, response, authentication)

        DefaultRedirectStrategy().sendRedirect(request, response, redirectUri)
    }

    private fun removeAuthorizations(oidcLogoutAuthentication: OidcLogoutAuthenticationToken) {
        // Catching Throwable also swallows Errors; anything thrown here is logged at warn and
        // never reaches the caller.
        try {
            // Without an ID token this is null, and only the login-based lookup below can find
            // anything.
            val idTokenAuthorization = oidcLogoutAuthentication.idToken?.tokenValue?.let {
                authorizationService.findByToken(
                    it,
                    ID_TOKEN_TOKEN_TYPE,
                )
            }
            // If the principal is not an Authentication, null is passed to currentLoginId; a null
            // result skips the lookup by id.
            val currentLoginAuthorization =
                currentLoginId(oidcLogoutAuthentication.principal as? Authentication)?.let {
                    authorizationService.findById(
                        it,
                    )
                }

            // Both lookups can return the same authorization, so distinctBy on the id keeps it
            // from being removed twice.
            listOfNotNull(
                idTokenAuthorization,
                currentLoginAuthorization,
            ).distinctBy { it.id }.forEach(authorizationService::remove)
        } catch (e: Throwable) {
            LOG.warn("Could not remove authorizations during oidc logout", e)
        }
    }

    companion object {
        /**
         * The lookup by ID token value above is made under this token type.
         */
        private val ID_TOKEN_TOKEN_TYPE = OAuth2TokenType("id_token")
        private val LOG: Logger = LoggerFactory.getLogger(OidcLogoutSuccessHandler::class.java)
    }
}
