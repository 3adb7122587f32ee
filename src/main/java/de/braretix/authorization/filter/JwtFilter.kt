package de.braretix.authorization.filter

import de.braretix.authorization.config.AuthorizationContextResolver
import de.braretix.authorization.id.ProfileId
import de.braretix.authorization.oauth2.JustUser
import de.braretix.authorization.oauth2.JustUserAuthenticationToken
import de.braretix.authorization.oauth2.JustUserDetailService
import de.braretix.authorization.token.LOGIN_ID
import de.braretix.jwtfilter.JwtAuthenticationProcessingFilter
import de.braretix.jwtfilter.JwtAuthenticationToken
import de.braretix.jwtfilter.verifier.JwtVerifier
import jakarta.servlet.FilterChain
import jakarta.servlet.ServletRequest
import jakarta.servlet.ServletResponse
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import org.springframework.security.core.Authentication
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler
import org.springframework.security.web.savedrequest.HttpSessionRequestCache
import org.springframework.security.web.savedrequest.SavedRequest

/**
 * On login, logout and consent paths, this swaps the verified JWT authentication for a
 * JustUserAuthenticationToken before the rest of the chain runs. All other paths get plain JWT
 * handling.
 */
class JwtFilter(
  jwtVerifier: JwtVerifier,
  private val justUserDetailService: JustUserDetailService
) : JwtAuthenticationProcessingFilter(jwtVerifier) {
  val requestCache: HttpSessionRequestCache = HttpSessionRequestCache()

  override fun doFilter(req: ServletRequest, res: ServletResponse, chain: FilterChain) {
    // Check if we are in login-related flow
    if (req is HttpServletRequest && req.servletPath in LOGIN_RELATED_PATHS) {
      // The no-op chain lets the parent filter authenticate without passing the request on. The
      // chain then runs once, below, after the token swap.
      val noOpFilterChain = FilterChain { _, _ -> }
      super.doFilter(req, res, noOpFilterChain)

      // Retrieve the authentication from the SecurityContextHolder
      val authentication = SecurityContextHolder.getContext().authentication

      // Only a JwtAuthenticationToken is upgraded. A null or any other authentication is left as
      // it is.
      if (authentication != null && authentication is JwtAuthenticationToken) {

        val principal = authentication.principal
        val profileId = ProfileId.fromString(principal)
        var justUser = justUserDetailService.loadUserById(profileId)

        // Ensure tenantId is resolved
        if (justUser.tenantId == null && with(AuthorizationContextResolver) { authentication.getTenantId() } != null) {
          // The tenant from the token is used only when the stored user has none, so a stored
          // tenant always wins.
          justUser = justUser.copy(tenantId = with(AuthorizationContextResolver) { authentication.getTenantId() })
        }

        // Extract login_id from the JWT claims
        val loginId = authentication.customJwtClaims[LOGIN_ID] as String?

        if (loginId != null) {
          // Create a new JustUserAuthenticationToken
          val newAuth = JustUserAuthenticationToken(justUser, loginId)

          // Update the SecurityContextHolder with the new authentication
          SecurityContextHolder.getContext().authentication = newAuth

          // This is the request that was saved in the session before the login began.
          val savedRequest = requestCache.getRequest(req, res as HttpServletResponse)
          if (savedRequest != null) {
            val successHandler = SavedRequestAwareAuthenticationSuccessHandler()
            successHandler.setDefaultTargetUrl("https://")
            successHandler.onAuthenticationSuccess(req, res, newAuth)
            // The redirect is written, so the rest of the chain must not handle the request.
            return
          }
        }
      }
      // This runs on every login-related path that was not redirected to its saved request.
      chain.doFilter(req, res)

    } else {
      super.doFilter(req, res, chain)
    }
  }

  /**
   * Paths are matched exactly, so "/login/" is not treated as a login path.
   */
  companion object {
    // Paths related to login flow
    private val LOGIN_RELATED_PATHS = setOf("/login", "/logout", "/logout/consent", "/connect/logout")
  }
}
