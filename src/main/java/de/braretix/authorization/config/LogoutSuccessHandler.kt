/*
 * Ends an OIDC logout by choosing a redirect target, clearing the caller's session, remember-me
 * token and session cookie, and then redirecting the browser. The target starts as the tenant's
 * default URL. It is replaced by the client's post-logout redirect URI, with any state added, only
 * when the logout token is authenticated and that URI has text. All cleanup runs before the
 * redirect is sent.
 */
package de.braretix.authorization.config

import de.braretix.authorization.tenant.TenantService

import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse

import java.nio.charset.StandardCharsets

import org.springframework.security.core.Authentication
import org.springframework.security.oauth2.server.authorization.oidc.authentication.OidcLogoutAuthenticationToken
import org.springframework.security.web.DefaultRedirectStrategy
import org.springframework.security.web.authentication.AuthenticationSuccessHandler
import org.springframework.security.web.authentication.logout.CookieClearingLogoutHandler
import org.springframework.security.web.authentication.rememberme.PersistentTokenBasedRememberMeServices
import org.springframework.util.StringUtils
import org.springframework.web.util.UriComponentsBuilder
import org.springframework.web.util.UriUtils

class LogoutSuccessHandler(
    private val rememberMeServices: PersistentTokenBasedRememberMeServices,
    private val tenantService: TenantService
) : AuthenticationSuccessHandler {

    override fun onAuthenticationSuccess(
        request: HttpServletRequest,
        response: HttpServletResponse,
        authentication: Authentication
    ) {
        // This cast throws ClassCastException if the handler is ever given an authentication that
        // is not an OIDC logout token.
        val oidcLogoutAuthentication = authentication as OidcLogoutAuthenticationToken
        var redirectUri: String = tenantService.buildDefaultTargetUrl()
        if (oidcLogoutAuthentication.isAuthenticated) {
            if (StringUtils.hasText(oidcLogoutAuthentication.postLogoutRedirectUri)) {
                val postLogoutRedirectUri: String? = oidcLogoutAuthentication.postLogoutRedirectUri
                var uriBuilder: UriComponentsBuilder? = postLogoutRedirectUri?.let { UriComponentsBuilder.fromUriString(it) }
                if (StringUtils.hasText(oidcLogoutAuthentication.state)) {
                    val state: String? = oidcLogoutAuthentication.state
                    // The state is percent-encoded by hand because build(true) below treats every
                    // component as already encoded.
                    val encodedState: String? = state?.let { UriUtils.encode(it, StandardCharsets.UTF_8) }
                    uriBuilder = uriBuilder?.queryParam("state", encodedState)
                }
                // With build(true), the encoded state is not encoded a second time. For example,
                // state "a b" becomes a%20b in the query instead of a%2520b.
                redirectUri = uriBuilder?.build(true)?.toUriString() ?: tenantService.buildDefaultTargetUrl()
            }
        }
        // Passing false returns null rather than creating a fresh session just to invalidate it.
        request.getSession(false)?.invalidate()
        this.rememberMeServices.logout(request, response, authentication)
        // This expires only the cookie named by SecurityConfig.SESSION_ID_COOKIE_NAME.
        val cookieClearingLogoutHandler = CookieClearingLogoutHandler(SecurityConfig.SESSION_ID_COOKIE_NAME)
        cookieClearingLogoutHandler.logout(request, response, authentication)

        val redirectStrategy = DefaultRedirectStrategy()
        redirectStrategy.sendRedirect(request, response, redirectUri)
    }

}
