package de.braretix.authorization.totp

import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import org.springframework.security.access.AccessDeniedException
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.web.DefaultRedirectStrategy
import org.springframework.security.web.access.AccessDeniedHandlerImpl
import org.springframework.security.web.savedrequest.HttpSessionRequestCache
import org.springframework.security.web.savedrequest.RequestCache

/**
 * Access-denied handler that sends a session still waiting for its TOTP code to the challenge page
 * instead of forwarding it to the error page.
 */
class TOTPAwareAccessDeniedHandler : AccessDeniedHandlerImpl() {

    init {
        // Forward denied requests to the error page
        setErrorPage("/error")
    }

    val redirectHandler = DefaultRedirectStrategy()
    val requestCache: RequestCache = HttpSessionRequestCache()

    override fun handle(
        request: HttpServletRequest,
        response: HttpServletResponse,
        accessDeniedException: AccessDeniedException,
    ) {
        val authentication = SecurityContextHolder.getContext().authentication
        // Only a TOTPAuthentication still waiting for its code is redirected; any other
        // authentication, including null, gets the standard forward to "/error".
        if (authentication is TOTPAuthentication && !authentication.isAuthenticated) {
            // Redirect to TOTP challenge
            redirectHandler.sendRedirect(request, response, "/totp/login")
        } else {
            // Standard 403 Forbidden for normal users
            super.handle(request, response, accessDeniedException)
        }
    }
}
