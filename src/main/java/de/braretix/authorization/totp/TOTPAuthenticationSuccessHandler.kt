package de.braretix.authorization.totp

import de.braretix.authorization.config.JustOauthClients
import de.braretix.authorization.oauth2.JustOIDCUser
import de.braretix.authorization.oauth2.JustUser
import de.braretix.authorization.stats.UserStatsService
import de.braretix.authorization.tenant.TenantService
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import org.springframework.security.core.Authentication
import org.springframework.security.web.DefaultRedirectStrategy
import org.springframework.security.web.authentication.AuthenticationSuccessHandler
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler
import org.springframework.security.web.savedrequest.HttpSessionRequestCache
import org.springframework.stereotype.Component

/**
 * A login still waiting for its TOTP code goes to /totp/login, keeping the saved request in the
 * session. Any other login records the user's last login (mobile when the saved request names the
 * mobile client, else desktop) and goes to the saved request, else to the tenant's default URL.
 */
@Component
class TOTPAuthenticationSuccessHandler(
    private val tenantService: TenantService,
    private val userStatsService: UserStatsService,
) : AuthenticationSuccessHandler {

    val redirectStrategy = DefaultRedirectStrategy()

    override fun onAuthenticationSuccess(
        request: HttpServletRequest,
        response: HttpServletResponse,
        authentication: Authentication,
    ) {
        if (authentication is TOTPAuthentication && !authentication.authenticated) {
            redirectStrategy.sendRedirect(request, response, "/totp/login")
            return
        }
        val profileId = when (val principal = authentication.principal) {
            is JustUser -> principal.profileId
            is JustOIDCUser -> principal.justUser.profileId
            else -> null
        }
        if (profileId != null) {
            val savedRequest = HttpSessionRequestCache().getRequest(request, response)
            if (savedRequest?.redirectUrl?.contains(JustOauthClients.JUST_MOBILE_LOGIN_CLIENT_ID) == true) {
                userStatsService.updateLastLoginMobile(profileId)
            } else {
                userStatsService.updateLastLoginDesktop(profileId)
            }
        }
        val successHandler = SavedRequestAwareAuthenticationSuccessHandler()
        successHandler.setDefaultTargetUrl(tenantService.buildDefaultTargetUrl())
        successHandler.onAuthenticationSuccess(request, response, authentication)
    }
}
