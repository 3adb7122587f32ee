/*
 * Serves the /teams entry point for requests coming from Teams. The handler renders the
 * teams-login view only when three things hold: the User-Agent header contains "Teams", the
 * current tenant has a default identity provider, and no real user is signed in. In every other
 * case it redirects to the tenant's default target URL and returns null after the redirect has
 * been written. A second endpoint only renders the success view.
 */
package de.braretix.authorization.controller

import de.braretix.authorization.sso.IdpConfigurationService
import de.braretix.authorization.tenant.TenantService
import de.braretix.authorization.util.CurrentRequest
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import org.springframework.http.HttpHeaders
import org.springframework.security.authentication.AnonymousAuthenticationToken
import org.springframework.security.core.Authentication
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.web.DefaultRedirectStrategy
import org.springframework.stereotype.Controller
import org.springframework.web.bind.annotation.GetMapping

@Controller
class TeamsLoginController(
    val idpConfigurationService: IdpConfigurationService,
    val tenantService: TenantService,
    val currentRequest: CurrentRequest,
) {
    val defaultRedirectStrategy = DefaultRedirectStrategy()

    companion object {
        const val TEAMS_LOGIN = "teams-login"
        const val TEAMS_LOGIN_SUCCESS = "teams-login-success"
    }

    @GetMapping("/teams")
    fun teamsLogin(request: HttpServletRequest, response: HttpServletResponse): String? {
        val auth = SecurityContextHolder.getContext().authentication

        return if (isUserFromTeamsWithSsoLoginAndNotLoggedIn(request, auth)) {
            TEAMS_LOGIN
        } else {
            // The redirect is written straight to the response, so the handler returns no view
            // name.
            defaultRedirectStrategy.sendRedirect(request, response, tenantService.buildDefaultTargetUrl())
            null
        }
    }

    @GetMapping("/teams/login/success")
    fun teamsAuthSuccess(): String {
        return TEAMS_LOGIN_SUCCESS
    }

    private fun isUserFromTeamsWithSsoLoginAndNotLoggedIn(request: HttpServletRequest, auth: Authentication?): Boolean {
        val userAgent: String? = request.getHeader(HttpHeaders.USER_AGENT)
        // This is a case-sensitive substring match, and a missing header counts as not Teams.
        val isTeams: Boolean = userAgent != null && userAgent.contains("Teams")
        // Only whether the request's tenant has a default IdP matters here, not which one it is.
        val isIdpEnabled: Boolean = idpConfigurationService.getDefaultIdp(currentRequest.tenantId, false) != null
        // Anonymous tokens report isAuthenticated as true, so they are excluded explicitly. A null
        // auth also counts as not signed in.
        val isAuthenticated: Boolean = auth != null && auth.isAuthenticated && auth !is AnonymousAuthenticationToken

        return isTeams && isIdpEnabled && !isAuthenticated
    }
}
