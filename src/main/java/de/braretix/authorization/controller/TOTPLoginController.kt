package de.braretix.authorization.controller

import de.braretix.authorization.connector.ToroConnector
import de.braretix.authorization.totp.TOTPAuthentication
import de.braretix.authorization.totp.TOTPAuthenticationService
import org.springframework.core.env.Environment
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.web.csrf.CsrfToken
import org.springframework.stereotype.Controller
import org.springframework.ui.Model
import org.springframework.ui.set
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam

private const val TOTP_LOGIN_PAGE = "totp-login"

// Older version of LoginController's /totp/login page; no @Controller, so its mapping does not clash.
@RequestMapping("/totp")
class TOTPLoginController(
	private val totpAuthenticationService: TOTPAuthenticationService,
	val env: Environment,
	val toroConnector: ToroConnector,
) {
	@GetMapping("/login")
	fun showTOTPLoginPage(
		model: Model,
		csrfToken: CsrfToken,
		@RequestParam(value = "error", required = false) error: String? = null,
	): String {

		val loginConfig = toroConnector.getLoginConfig()
		val devMode = env.activeProfiles.contains("dev")
		model["devMode"] = devMode
		model["csrf"] = csrfToken.token
		model["title"] = loginConfig.platformTitle
		model["faviconUrl"] = loginConfig.favIcon

		// Any value of the error parameter, even an empty one, marks the page as a retry.
		val isError = error != null
		if (isError) {
			model["totpError"] = true
		}

		val authentication = SecurityContextHolder
			.getContext()
			.authentication
		// Without a pending TOTP authentication the page renders with only the base attributes and
		// no device data.
		if (authentication !is TOTPAuthentication) {
			return TOTP_LOGIN_PAGE
		}

		val user = authentication.principal
		// Without a confirmed TOTP device, create (or reuse) one for the user
		val currUserHasDevice =
			totpAuthenticationService.userHasConfirmedTOTPDevice(user.profileId)
		if (currUserHasDevice.not()) {
			// After a wrong code the pending secret is shown again; otherwise a new one is created.
			val renew = isError.not()

			val totpLoginData = totpAuthenticationService
				.getOrCreateNewDevice(user, renew)

			// Set only for users lacking a confirmed device, so the template shows enrollment data
			// exactly when the device still needs confirming.
			model["data"] = totpLoginData
		}

		return TOTP_LOGIN_PAGE
	}
}
