/*
 * Logs a user out in one call by clearing cookies, the HTTP session, the persistent remember-me
 * token and the current thread's security context.
 */
package de.braretix.authorization.config

import de.braretix.authorization.token.JWTService
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import org.springframework.security.core.Authentication
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.web.authentication.logout.CookieClearingLogoutHandler
import org.springframework.security.web.authentication.rememberme.PersistentTokenBasedRememberMeServices
import org.springframework.stereotype.Service

@Service
class LogoutService(
    private val rememberMeServices: PersistentTokenBasedRememberMeServices,
) {
    /**
     * Clears the authentication cookies, the session, the remember-me token and the security context.
     */
    fun clearSessionAndCookies(
        request: HttpServletRequest,
        response: HttpServletResponse,
        authentication: Authentication?,
    ) {
        // Handlers are built per call because they only hold the cookie names to expire.
        CookieClearingLogoutHandler(JWTService.JUST_ID_CLEARING_COOKIE, SecurityConfig.GATEWAY_SESSION_COOKIE)
            .logout(request, response, authentication)
        // getSession(false) avoids creating a session just to invalidate it; null means there is
        // nothing to invalidate.
        request.getSession(false)?.invalidate()
        rememberMeServices.logout(request, response, authentication)
        CookieClearingLogoutHandler(SecurityConfig.SESSION_ID_COOKIE_NAME).logout(request, response, authentication)
        // The authentication passed in stays usable by the handlers above, since only the holder
        // is cleared here.
        SecurityContextHolder.clearContext()
    }
}
