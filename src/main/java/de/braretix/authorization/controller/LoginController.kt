/*
 * Serves the login page, the second-factor (TOTP) page and the tenant's login icon. The login
 * handler reads the current authentication from the security context and picks one of three
 * outcomes. A fully signed-in user is redirected onward, to the saved request or else the tenant
 * default target. A login that still waits for its TOTP code is sent to the TOTP page. Anyone else
 * gets the login view. The icon handler resolves the tenant's login design and either streams the
 * icon from the drive connector or redirects to a default icon URL.
 */
package de.braretix.authorization.controller

import de.braretix.authorization.config.SecurityConfig
import de.braretix.authorization.connector.DriveApiConnector
import de.braretix.authorization.logindesign.LoginDesignService
import de.braretix.authorization.logindesign.ProductLoginDesignSettings
import de.braretix.authorization.oauth2.JustUser
import de.braretix.authorization.tenant.TenantService
import de.braretix.authorization.totp.TOTPAuthentication
import de.braretix.authorization.totp.TOTPAuthenticationService
import de.braretix.authorization.util.CurrentRequest
import de.braretix.jwtfilter.JwtAuthenticationToken

import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import jakarta.servlet.http.HttpSession

import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlin.time.toJavaDuration

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.http.CacheControl
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.Authentication
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.web.DefaultRedirectStrategy
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler
import org.springframework.security.web.authentication.logout.CookieClearingLogoutHandler
import org.springframework.security.web.savedrequest.HttpSessionRequestCache
import org.springframework.stereotype.Controller
import org.springframework.ui.Model
import org.springframework.ui.set
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestParam

@Controller
class LoginController(
    private val tenantService: TenantService,
    private val totpAuthenticationService: TOTPAuthenticationService,
    private val loginDesignService: LoginDesignService,
    private val currentRequest: CurrentRequest,
    private val driveApiConnector: DriveApiConnector,
) {
    companion object {
        const val LOGIN_PAGE = "/login"
        const val LOGOUT_PAGE = "/logout"
        const val LOGIN_ICON_PATH = "/login-icon"
        val LOG: Logger = LoggerFactory.getLogger(LoginController::class.java)
    }

    /**
     * Shared redirect strategy, used only for the redirect to the TOTP page.
     */
    val defaultRedirectStrategy = DefaultRedirectStrategy()

    /**
     * Returns null once a redirect has been written to the response, so no view is rendered. It
     * returns the "login" view name when no redirect applies.
     */
    @GetMapping(LOGIN_PAGE, "$LOGIN_PAGE/error")
    fun login(model: Model, session: HttpSession?, request: HttpServletRequest, response: HttpServletResponse): String? {
        val auth = SecurityContextHolder.getContext().authentication
        if (auth != null) {
            // A committed response can no longer be redirected. In that case an authenticated user
            // falls through to the TOTP check and then to the login view.
            if (isAuthenticatedUser(auth) && !response.isCommitted) {
                val successHandler = SavedRequestAwareAuthenticationSuccessHandler()
                // A saved request, meaning the URL that triggered the login, takes precedence over
                // the tenant default target. It is read here, before sessionCleanup invalidates the
                // session that holds it.
                val savedRequest = HttpSessionRequestCache().getRequest(request, response)
                successHandler.setDefaultTargetUrl(savedRequest?.redirectUrl ?: tenantService.buildDefaultTargetUrl())
                // False lets the success handler choose the saved request over the default target
                // URL set just above.
                successHandler.setAlwaysUseDefaultTargetUrl(false)
                // Clears the session and cookie only for JWT logins. The success handler then
                // redirects on the same request and response.
                sessionCleanup(auth, session, request, response)
                successHandler.onAuthenticationSuccess(request, response, auth)
                return null
            } else if (!auth.isAuthenticated && auth is TOTPAuthentication) {
                defaultRedirectStrategy.sendRedirect(request, response, "/totp/login")
                return null
            }
        }

        // Null when there is no session or no failed-login username stored, which leaves the field
        // empty.
        model["prefilledUsername"] = session?.getAttribute("FAILED_LOGIN_USERNAME") as String?
        return "login"
    }

    /**
     * All these paths render the same "login" view with no model data.
     */
    @GetMapping("/registration/**", "/account/**", "/about/**")
    fun otherPages(): String = "login"

    @GetMapping("/totp/login")
    fun showTOTPLoginPage(
        model: Model,
        @RequestParam(value = "error", required = false) error: String? = null
    ): String {
        // Any value of the error parameter counts as an error, including an empty one.
        val hasError = error != null
        if (hasError) {
            model["totpError"] = true
        }
        val authentication = SecurityContextHolder.getContext().authentication
        if (authentication is TOTPAuthentication) {
            val user = authentication.principal
            // Device data is added only while the user has no confirmed TOTP device. A user who
            // already has one gets only the code form.
            if (!totpAuthenticationService.userHasConfirmedTOTPDevice(user.profileId)) {
                // The flag is true on a first visit and false when the page is reloaded with an
                // error.
                model["data"] = totpAuthenticationService.getOrCreateNewDevice(user, !hasError)
            }
        }

        return "totp-login"
    }

    @GetMapping(
        "$LOGIN_ICON_PATH",
        "$LOGIN_ICON_PATH/{cacheBuster}"
    )
    /**
     * The optional path segment only changes the caching. The tenant is taken from the current
     * request, not from the URL.
     */
    fun loginIcon(@PathVariable(required = false) cacheBuster: String? = null): ResponseEntity<*> {
        val design = loginDesignService.resolveDesignForTenant(currentRequest.tenantId)

        design.loginIconId?.let { loginIconId ->
            val driveResponse = driveApiConnector.getLoginIcon(loginIconId)
            // If the drive response has no content type, error throws IllegalStateException and no
            // icon is sent.
            return ResponseEntity.status(HttpStatus.OK)
                .cacheControl(
                    if (cacheBuster != null) {
                        // A URL with a cacheBuster may be cached publicly for 30 days. The bare
                        // path is sent as no-store, so clients fetch it again every time.
                        CacheControl
                            .maxAge(30.toDuration(DurationUnit.DAYS).toJavaDuration())
                            .cachePublic()
                    } else CacheControl.noStore()
                )
                .contentType(driveResponse.headers.contentType ?: error("Login icon response is missing its content type"))
                .body(driveResponse.body)
        }

        // Without a tenant icon, this answers 302 to the default icon. The redirect may be cached
        // publicly for one day.
        return ResponseEntity.status(HttpStatus.FOUND)
            .header("Location", ProductLoginDesignSettings.DEFAULT_LOGIN_ICON_URL)
            .cacheControl(CacheControl.maxAge(1.toDuration(DurationUnit.DAYS).toJavaDuration()).cachePublic())
            .build<Any>()
    }

    /**
     * Acts only on JWT logins: it invalidates the session, if any, and clears the session id
     * cookie. Other authentication types keep their session.
     */
    private fun sessionCleanup(auth: Authentication, session: HttpSession?, request: HttpServletRequest, response: HttpServletResponse) {
        // Clear session cookies for jwt login
        if (auth is JwtAuthenticationToken) {
            session?.invalidate()
            CookieClearingLogoutHandler(SecurityConfig.SESSION_ID_COOKIE_NAME).logout(request, response, null)
        }
    }

    /**
     * True only for an authenticated username/password token, JWT token or JustUser principal. A
     * pending TOTPAuthentication is unauthenticated, so it fails this check.
     */
    private fun isAuthenticatedUser(auth: Authentication) =
        auth.isAuthenticated && (
                auth is UsernamePasswordAuthenticationToken ||
                        auth is JwtAuthenticationToken ||
                        auth.principal is JustUser)
}
