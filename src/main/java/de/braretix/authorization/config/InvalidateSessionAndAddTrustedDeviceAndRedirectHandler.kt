/*
 * Finishes a successful OAuth2 authorization-code request. It builds the client's redirect URI
 * carrying the issued code and any state. It then lets the trusted-device handler act on the same
 * request and response, invalidates the server session, expires the session cookie and finally
 * sends the redirect.
 */
package de.braretix.authorization.config

import de.braretix.authorization.trusteddevice.TrustedDeviceAuthenticationHandler
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import java.nio.charset.StandardCharsets
import org.springframework.security.core.Authentication
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2AuthorizationCodeRequestAuthenticationToken
import org.springframework.security.web.DefaultRedirectStrategy
import org.springframework.security.web.authentication.AuthenticationSuccessHandler
import org.springframework.security.web.authentication.logout.CookieClearingLogoutHandler
import org.springframework.util.StringUtils
import org.springframework.web.util.UriComponentsBuilder
import org.springframework.web.util.UriUtils

class InvalidateSessionAndAddTrustedDeviceAndRedirectHandler(
    private val trustedDeviceAuthenticationHandler: TrustedDeviceAuthenticationHandler,
) : AuthenticationSuccessHandler {
    override fun onAuthenticationSuccess(
        request: HttpServletRequest, response: HttpServletResponse,
        authentication: Authentication
    ) {
        // The cast fails for any other Authentication type, and the `!!` on the redirect URI and
        // authorization code throw if either is absent.
        val authorizationCodeRequestAuthentication = authentication as OAuth2AuthorizationCodeRequestAuthenticationToken
        val uriBuilder: UriComponentsBuilder = UriComponentsBuilder
            .fromUriString(authorizationCodeRequestAuthentication.redirectUri!!)
            .queryParam(
                "code",
                authorizationCodeRequestAuthentication.authorizationCode!!.tokenValue
            )
        // State is added only when it has text. It is percent-encoded here because `build(true)`
        // below treats every component as already encoded and will not encode it again.
        if (StringUtils.hasText(authorizationCodeRequestAuthentication.state)) {
            uriBuilder.queryParam(
                "state", UriUtils.encode(
                    authorizationCodeRequestAuthentication.state!!,
                    StandardCharsets.UTF_8
                )
            )
        }

        // build(true) -> Components are explicitly encoded
        val redirectUri: String = uriBuilder.build(true).toUriString()

        val redirectStrategy = DefaultRedirectStrategy()

        // Runs while the session still exists and before anything commits the response.
        trustedDeviceAuthenticationHandler.onAuthenticationSuccess(request, response, authentication)

        // `getSession(false)` avoids creating a fresh session just to invalidate it.
        request.getSession(false)?.invalidate()
        // Adds an expiring cookie for the session ID name to the response. This must happen before
        // the redirect is sent.
        CookieClearingLogoutHandler(SecurityConfig.SESSION_ID_COOKIE_NAME)
            .logout(request, response, authentication)
        redirectStrategy.sendRedirect(request, response, redirectUri)
    }
}
