/*
 * Issues a trusted-device cookie after a successful sign-in and records failed sign-ins.
 * onAuthenticationSuccess picks the Authentication that holds the user. addCookie asks
 * TrustedDeviceService for a token tied to that user's profile and writes it as a Set-Cookie
 * header. handleAuthenticationFailure reacts to Spring Security failure events by passing the user
 * name and the tenant from CurrentRequest to the same service.
 */
package de.braretix.authorization.trusteddevice

import de.braretix.authorization.autologin.AutologinAuthenticationToken
import de.braretix.authorization.oauth2.JustUser
import de.braretix.authorization.totp.TOTPAuthentication
import de.braretix.authorization.totp.TOTPAuthenticationException
import de.braretix.authorization.util.CurrentRequest
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import java.time.Duration
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.event.EventListener
import org.springframework.http.HttpHeaders
import org.springframework.http.ResponseCookie
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.authentication.event.AbstractAuthenticationFailureEvent
import org.springframework.security.authentication.event.AuthenticationFailureBadCredentialsEvent
import org.springframework.security.authentication.event.AuthenticationFailureCredentialsExpiredEvent
import org.springframework.security.authentication.event.AuthenticationFailureDisabledEvent
import org.springframework.security.authentication.event.AuthenticationFailureExpiredEvent
import org.springframework.security.authentication.event.AuthenticationFailureLockedEvent
import org.springframework.security.core.Authentication
import org.springframework.security.web.authentication.AuthenticationSuccessHandler
import org.springframework.stereotype.Service

/**
 * This success handler ensures the cookie representing the device is sent
 */
@Service
class TrustedDeviceAuthenticationHandler(
  private val trustedDeviceService: TrustedDeviceService,
  private val currentRequest: CurrentRequest,
  @Value("\${just.security.trusteddevicecookie.maxAgeInDays:30}")
  val cookieMaxAgeInDays: Long,
) : AuthenticationSuccessHandler {

  /**
   * This requires the principal to be a JustUser; any other principal makes the cast throw
   * ClassCastException. The token is requested with the same lifetime as the cookie's max age,
   * which is 30 days by default.
   */
  private fun createDeviceCookieTokenFromAuthentication(successfulAuthentication: Authentication): String? {
    val justUser = successfulAuthentication.principal as JustUser
    val profileId = justUser.profileId
    return trustedDeviceService.issueTrustedDeviceToken(profileId, Duration.ofDays(cookieMaxAgeInDays))
  }

  fun addCookie(request: HttpServletRequest, response: HttpServletResponse, authentication: Authentication) {
    val token = createDeviceCookieTokenFromAuthentication(authentication)

    // When the service returns a null token, no cookie is built and the response is left
    // unchanged.
    if (token != null) {
      // Secure and httpOnly keep the cookie off plain HTTP and out of page scripts. The path is
      // the context path, or "/" when the application runs at the root context and that path is
      // empty.
      val cookie = ResponseCookie.from(TrustedDeviceService.TRUSTED_DEVICE, token)
        .maxAge(Duration.ofDays(cookieMaxAgeInDays))
        .secure(true)
        .httpOnly(true)
        .path(request.contextPath.takeIf { it.isNotEmpty() } ?: "/")
        .build()
      // addHeader is used rather than setHeader, so any Set-Cookie headers already on the response
      // are kept.
      response.addHeader(HttpHeaders.SET_COOKIE, cookie.toString())
    }
  }

  override fun onAuthenticationSuccess(
    request: HttpServletRequest,
    response: HttpServletResponse,
    authentication: Authentication
  ) {
    val principal = authentication.principal
    // Only these two principal types lead to a cookie, and any other principal leaves the response
    // untouched. For a TOTP result, the cookie is built from its initial authentication, and only
    // after the second factor is marked authenticated.
    if (principal is UsernamePasswordAuthenticationToken) {
      addCookie(request, response, principal)
    } else if (principal is TOTPAuthentication) {
      if (principal.authenticated) {
        addCookie(request, response, principal.initial)
      }
    }
  }

  /**
   * Counts a failed authentication for the given user in the current tenant,
   * unless the failure came from an autologin.
   */
  @EventListener(
    classes = [
      AuthenticationFailureBadCredentialsEvent::class,
      AuthenticationFailureLockedEvent::class,
      AuthenticationFailureExpiredEvent::class,
      AuthenticationFailureDisabledEvent::class,
      AuthenticationFailureCredentialsExpiredEvent::class,
      TOTPAuthenticationException::class,
    ]
  )
  /**
   * The parameter uses the common base type of the event classes listed above, so one method
   * serves all of them.
   */
  fun handleAuthenticationFailure(event: AbstractAuthenticationFailureEvent) {
    if (event.authentication is AutologinAuthenticationToken) return // autologin failures are not counted

    // otherwise, the user has actively failed to authenticate
    val attemptingUser = event.authentication.name
    trustedDeviceService.countFailedAuthentication(attemptingUser, currentRequest.tenantId)
  }
}
