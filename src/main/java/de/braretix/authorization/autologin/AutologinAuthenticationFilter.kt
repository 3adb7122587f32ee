/*
 * Handles GET requests under /autologin/ as a login. The path becomes a token, the
 * AuthenticationManager checks it, the result is stored in the HTTP session, and the browser is
 * sent to the tenant's default target. doFilter runs first and stops requests that are already
 * logged in or still waiting for TOTP. Otherwise the parent filter calls attemptAuthentication and
 * then runs the success or failure handler set in init. Saved requests are cleared before
 * authenticating and again on success, so a successful login lands on the default target.
 */
package de.braretix.authorization.autologin

import de.braretix.authorization.oauth2.JustUser
import de.braretix.authorization.stats.UserStatsService
import de.braretix.authorization.tenant.TenantService
import de.braretix.authorization.totp.TOTPAuthentication
import jakarta.servlet.FilterChain
import jakarta.servlet.ServletRequest
import jakarta.servlet.ServletResponse
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import org.springframework.http.HttpMethod
import org.springframework.security.authentication.AuthenticationManager
import org.springframework.security.authentication.AuthenticationTrustResolverImpl
import org.springframework.security.core.Authentication
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.web.DefaultRedirectStrategy
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler
import org.springframework.security.web.authentication.session.ChangeSessionIdAuthenticationStrategy
import org.springframework.security.web.context.HttpSessionSecurityContextRepository
import org.springframework.security.web.savedrequest.HttpSessionRequestCache
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher

class AutologinAuthenticationFilter(
    authenticationManager: AuthenticationManager,
    private val tenantService: TenantService,
    userStatsService: UserStatsService,
) : AbstractAuthenticationProcessingFilter(
    PathPatternRequestMatcher.withDefaults().matcher(HttpMethod.GET, "/autologin/**"),
    authenticationManager,
) {
    private val converter = AutologinAuthenticationConverter()
    private val redirectStrategy = DefaultRedirectStrategy()
    private val requestCache = HttpSessionRequestCache()
    private val trustResolver = AuthenticationTrustResolverImpl()

    /**
     * Rotates the session id after login and saves the context in the session, so later requests
     * see the autologin user.
     */
    init {
        setSessionAuthenticationStrategy(ChangeSessionIdAuthenticationStrategy())
        setSecurityContextRepository(HttpSessionSecurityContextRepository())
        setAuthenticationFailureHandler(SimpleUrlAuthenticationFailureHandler("/login?error=autologin"))
        // Expects the principal to be a JustUser; that profile's desktop last-login time is
        // updated before the redirect.
        setAuthenticationSuccessHandler { request, response, authentication ->
            userStatsService.updateLastLoginDesktop((authentication.principal as JustUser).profileId)
            requestCache.removeRequest(request, response)
            redirectStrategy.sendRedirect(request, response, tenantService.buildDefaultTargetUrl())
        }
    }

    override fun doFilter(req: ServletRequest, res: ServletResponse, chain: FilterChain) {
        val request = req as HttpServletRequest
        val response = res as HttpServletResponse

        if (!super.requiresAuthentication(request, response)) {
            super.doFilter(request, response, chain)
            return
        }

        // remove a potentially existing saved request -> no (302) redirects to paths that are bound to a profile in autologin
        requestCache.removeRequest(request, response)
        // Holds whatever earlier filters or the session put in the context; it may be null.
        val currentAuth = SecurityContextHolder.getContext().authentication

        if (currentAuth is TOTPAuthentication && !currentAuth.authenticated) {
            // 'desktop' requires totp and someone tries to visit 'autologin/**' without authenticating itself first
            redirectStrategy.sendRedirect(request, response, "/totp/login")
            return
        }
        // Anonymous tokens report themselves as authenticated, so they are excluded here to let
        // anonymous visitors go on to autologin.
        if (currentAuth != null && currentAuth.isAuthenticated && !trustResolver.isAnonymous(currentAuth)) {
            // authenticated as user and visits 'autologin/**'
            redirectStrategy.sendRedirect(request, response, tenantService.buildDefaultTargetUrl())
            return
        }

        // The parent now calls attemptAuthentication and passes the outcome to the handlers set in
        // init.
        super.doFilter(request, response, chain)
    }

    /**
     * If the converter rejects the path, an AutologinException is thrown instead of
     * authenticating.
     */
    override fun attemptAuthentication(request: HttpServletRequest, response: HttpServletResponse): Authentication =
        (converter.convert(request) ?: throw AutologinException()).let(authenticationManager::authenticate)
}
