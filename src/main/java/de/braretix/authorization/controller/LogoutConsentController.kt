/*
 * Drives the consent step of a logout using a pending logout request kept in the HTTP session
 * under LogoutConsentAuthenticationFailureHandler's attribute. The GET handler renders the consent
 * template with the client id, the error code and the current user name. With no pending request
 * it redirects to the tenant default target instead. The POST handler reads the pending request,
 * removes it from the session and drops the relying party's authorization. It then either cancels
 * with a redirect to the default target, or removes the user's authorizations, clears session and
 * cookies and redirects to the post-logout URI.
 */
package de.braretix.authorization.controller

import de.braretix.authorization.config.LogoutConsentAuthenticationFailureHandler
import de.braretix.authorization.config.LogoutService
import de.braretix.authorization.config.currentLoginId
import de.braretix.authorization.oauth2.client.Oauth2AuthorizationService
import de.braretix.authorization.tenant.TenantService

import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse

import java.nio.charset.StandardCharsets

import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.web.DefaultRedirectStrategy
import org.springframework.stereotype.Controller
import org.springframework.ui.Model
import org.springframework.ui.set
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.util.UriComponentsBuilder
import org.springframework.web.util.UriUtils

/**
 * Renders the logout consent screen for a pending logout request stored in the session
 * and performs or cancels the logout when the user answers it.
 */
@Controller
class LogoutConsentController(
    private val tenantService: TenantService,
    private val authorizationService: Oauth2AuthorizationService,
    private val logoutService: LogoutService,
) {
    private val redirectStrategy = DefaultRedirectStrategy()

    @GetMapping("/logout/consent")
    fun showConsent(model: Model, request: HttpServletRequest, response: HttpServletResponse): String? {
        val pendingLogoutRequest = pendingLogoutRequest(request)
        // No session, no attribute, or an attribute of another type all end here; returning null
        // after the redirect keeps Spring from rendering a view.
        if (pendingLogoutRequest == null) {
            redirectStrategy.sendRedirect(request, response, tenantService.buildDefaultTargetUrl())
            return null
        }
        model["clientId"] = pendingLogoutRequest.clientId
        model["error"] = pendingLogoutRequest.errorCode
        val authentication = SecurityContextHolder.getContext().authentication
        model["currentUsername"] = authentication?.name
        return LOGOUT_CONSENT_TEMPLATE
    }

    @PostMapping("/logout/consent")
    fun confirmLogout(
        request: HttpServletRequest,
        response: HttpServletResponse,
        @RequestParam(name = "cancel", required = false) cancel: String?,
    ): String? {
        val pendingLogoutRequest = pendingLogoutRequest(request)
        // The request is consumed before the cancel check, so either answer ends it, and a
        // repeated POST falls back to the default target.
        request.getSession(false)?.removeAttribute(LogoutConsentAuthenticationFailureHandler.PENDING_LOGOUT_REQUEST_ATTRIBUTE)
        val authentication = SecurityContextHolder.getContext().authentication
        val currentLoginId = currentLoginId(authentication)
        removeRpAuthorization(pendingLogoutRequest, currentLoginId)
        if (cancel != null) {
            redirectStrategy.sendRedirect(request, response, tenantService.buildDefaultTargetUrl())
            return null
        }
        currentLoginId?.let { authorizationService.removeByLoginId(it) }
        logoutService.clearSessionAndCookies(request, response, authentication)
        redirectStrategy.sendRedirect(request, response, redirectUri(pendingLogoutRequest))
        return null
    }

    private fun removeRpAuthorization(
        pendingLogoutRequest: LogoutConsentAuthenticationFailureHandler.PendingLogoutRequest?,
        currentLoginId: String?,
    ) {
        val rpAuthorizationId = pendingLogoutRequest?.rpAuthorizationId
        // An id equal to the current login id is skipped: on confirm the later removal by login id
        // covers it, and on cancel the user's own authorization is kept. For example, rp "b" with
        // login "a" removes "b", while rp "a" with login "a" removes nothing here.
        val removedAuthorizationId = rpAuthorizationId?.takeIf { it != currentLoginId }
        if (removedAuthorizationId != null) {
            authorizationService.removeByLoginId(removedAuthorizationId)
        }
    }

    private fun pendingLogoutRequest(request: HttpServletRequest) =
        request.getSession(false)?.getAttribute(LogoutConsentAuthenticationFailureHandler.PENDING_LOGOUT_REQUEST_ATTRIBUTE)
            as? LogoutConsentAuthenticationFailureHandler.PendingLogoutRequest

    private fun redirectUri(pendingLogoutRequest: LogoutConsentAuthenticationFailureHandler.PendingLogoutRequest?): String {
        // Without a pending request or a redirect URI, the tenant default target is used.
        val postLogoutRedirectUri = pendingLogoutRequest?.postLogoutRedirectUri
            ?: return tenantService.buildDefaultTargetUrl()
        val uriBuilder = UriComponentsBuilder.fromUriString(postLogoutRedirectUri)
        // A null or blank state adds nothing; otherwise it is percent-encoded here, so "a b"
        // becomes "a%20b", and build(true) treats all components as already encoded so nothing is
        // encoded twice.
        pendingLogoutRequest.state?.takeIf { it.isNotBlank() }?.let {
            uriBuilder.queryParam("state", UriUtils.encode(it, StandardCharsets.UTF_8))
        }
        return uriBuilder.build(true).toUriString()
    }

    companion object {
        private const val LOGOUT_CONSENT_TEMPLATE = "logout-consent"
    }
}
