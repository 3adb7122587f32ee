package de.braretix.authorization.totp

import de.braretix.authorization.tenant.TenantService
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import org.springframework.security.core.Authentication
import org.springframework.security.web.DefaultRedirectStrategy
import org.springframework.security.web.authentication.AuthenticationSuccessHandler
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler
import org.springframework.stereotype.Component

/**
 * A login still waiting for its TOTP code goes to /totp/login, keeping the saved request in the
 * session. Any other login goes to the saved request, else to the tenant's default URL.
 */
@Component
class TOTPAuthenticationSuccessHandler(private val tenantService: TenantService) : AuthenticationSuccessHandler {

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
        val successHandler = SavedRequestAwareAuthenticationSuccessHandler()
        successHandler.setDefaultTargetUrl(tenantService.buildDefaultTargetUrl())
        successHandler.onAuthenticationSuccess(request, response, authentication)
    }
}
