/*
 * Routes both the password step and the TOTP code step through one form-login filter.
 * attemptAuthentication picks the step from whatever authentication the security context already
 * holds. successfulAuthentication then stores a password success either as final or as a pending,
 * unauthenticated TOTPAuthentication. That pending token is kept in the session-backed security
 * context between the two POSTs, so a code step depends on an earlier password step in the same
 * session. Failures are split by exception type between the two redirect targets.
 */
package de.braretix.authorization.totp

import de.braretix.authorization.oauth2.JustUser
import jakarta.servlet.FilterChain
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import org.springframework.http.HttpMethod
import org.springframework.security.authentication.AuthenticationManager
import org.springframework.security.core.Authentication
import org.springframework.security.core.AuthenticationException
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter
import org.springframework.security.web.authentication.session.ChangeSessionIdAuthenticationStrategy
import org.springframework.security.web.context.HttpSessionSecurityContextRepository
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher
import org.springframework.security.web.util.matcher.RequestMatchers

/**
 * Extends [UsernamePasswordAuthenticationFilter] to add support for TOTP.
 *
 * This filter handles both `POST /login` and `POST /totp/login`:
 *  1. Login check is performed using username and password
 *  2. Login success:
 *     1. If MFA is required: The initial authentication is wrapped into a
 *        not yet authenticated [TOTPAuthentication].
 *     2. If no MFA is required: Accept right away.
 *  3. Login failure: This filter redirects to `/login?error`
 *     and stores the entered username as the `FAILED_LOGIN_USERNAME` session value.
 *  4. Second factor authentication using TOTP:
 *     1. Put the submitted code into the pending [TOTPAuthentication]
 *     2. Pass through [AuthenticationManager]
 *     3. On a wrong code, redirect to `/totp/login?error=wrong_code`
 */
class TOTPAwareUsernamePasswordAuthenticationFilter(
  val totpAuthenticationService: TOTPAuthenticationService,
  authenticationManager: AuthenticationManager,
  totpAuthenticationSuccessHandler: TOTPAuthenticationSuccessHandler,
  val rememberMeServices: TOTPAwareRememberMeService,
) : UsernamePasswordAuthenticationFilter(authenticationManager) {
  /**
   * Used only for TOTPAuthenticationException failures, so a wrong code goes to the TOTP page and
   * never to the password page's error URL set in init.
   */
  val totpAuthenticationFailureHandler = SimpleUrlAuthenticationFailureHandler("/totp/login?error=wrong_code")

  init {
    val pathPatternRequestMatcherBuilder = PathPatternRequestMatcher.withDefaults()
    setRequiresAuthenticationRequestMatcher(
      RequestMatchers.anyOf(
        pathPatternRequestMatcherBuilder.matcher(HttpMethod.POST, "/login"),
        pathPatternRequestMatcherBuilder.matcher(HttpMethod.POST, "/totp/login"),
      ))

    setAuthenticationSuccessHandler(totpAuthenticationSuccessHandler)
    setRememberMeServices(rememberMeServices)
    setAuthenticationFailureHandler(SimpleUrlAuthenticationFailureHandler("/login?error"))

    // The session id changes on each success while the session-backed repository keeps the saved
    // context, so a pending TOTPAuthentication is still found on the next request under the new
    // id.
    setSessionAuthenticationStrategy(ChangeSessionIdAuthenticationStrategy())
    setSecurityContextRepository(HttpSessionSecurityContextRepository())
  }

  override fun attemptAuthentication(
    request: HttpServletRequest,
    response: HttpServletResponse,
  ): Authentication {
    val currentAuthentication = SecurityContextHolder.getContext().authentication

    // The branch depends only on the context's authentication, not on which of the two matched
    // paths was posted.
    return if (currentAuthentication is TOTPAuthentication && !currentAuthentication.authenticated) {
      // getParameter returns null when the field is absent, and that null is passed on unchanged.
      val code = request.getParameter("code")
      currentAuthentication.code = code
      authenticationManager.authenticate(currentAuthentication)
    } else {
      // The superclass reads the username and password parameters; the !! turns a null result into
      // a NullPointerException.
      super.attemptAuthentication(request, response)!!
    }
  }

  override fun successfulAuthentication(
    request: HttpServletRequest,
    response: HttpServletResponse,
    chain: FilterChain,
    authentication: Authentication,
  ) {
    // getSession(false) clears a username left by an earlier failed attempt without creating a
    // session when none exists.
    request.getSession(false)?.removeAttribute("FAILED_LOGIN_USERNAME")

    // A TOTPAuthentication here came back from the code step, so it is passed on as the manager
    // returned it.
    if (authentication is TOTPAuthentication) {
      super.successfulAuthentication(request, response, chain, authentication)
      return
    }

    // The cast requires the password step's principal to be a JustUser; any other principal type
    // throws ClassCastException.
    if (totpAuthenticationService.isMFARequired(authentication.principal as JustUser)) {
      // The remember-me choice is read now, from the password request, and carried in the token so
      // it is still available at the code step.
      val remember = rememberMeServices.rememberMeRequested(request)
      val totpAuthentication = TOTPAuthentication(authentication, false, remember)
      // The unauthenticated wrapper is still saved as the context; attemptAuthentication detects
      // exactly this state on the next matching POST.
      super.successfulAuthentication(request, response, chain, totpAuthentication)
      return
    }

    super.successfulAuthentication(request, response, chain, authentication)
  }

  override fun unsuccessfulAuthentication(
    request: HttpServletRequest,
    response: HttpServletResponse,
    failed: AuthenticationException,
  ) {
    // Code-step failures skip the username bookkeeping below.
    if (failed is TOTPAuthenticationException) {
      totpAuthenticationFailureHandler.onAuthenticationFailure(request, response, failed)
      return
    }

    // A missing or whitespace-only username becomes empty and clears the attribute instead of
    // storing an empty value.
    val loginIdentifier = obtainUsername(request)?.trim() ?: ""
    // Unlike getSession(false) above, this creates a session if needed, so the entered username
    // can be kept for the login page.
    val session = request.session
    if (loginIdentifier.isEmpty()) {
      session.removeAttribute("FAILED_LOGIN_USERNAME")
    } else {
      session.setAttribute("FAILED_LOGIN_USERNAME", loginIdentifier)
    }

    super.unsuccessfulAuthentication(request, response, failed)
  }
}
