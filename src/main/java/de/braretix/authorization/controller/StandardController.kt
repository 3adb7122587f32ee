/*
 * Renders the shared login view for registration, account and about paths, filling the model with
 * branding from the login config, a dev-profile flag, the CSRF token and a mobile-client flag read
 * from the session's saved request.
 */
package de.braretix.authorization.controller

import de.braretix.authorization.config.JustOauthClients
import de.braretix.authorization.connector.ToroConnector
import jakarta.servlet.http.HttpSession
import org.springframework.core.env.Environment
import org.springframework.security.web.csrf.CsrfToken
import org.springframework.security.web.savedrequest.SavedRequest
import org.springframework.stereotype.Controller
import org.springframework.ui.Model
import org.springframework.ui.set
import org.springframework.web.bind.annotation.GetMapping

// Older version of LoginController's /registration/**, /account/**, /about/** page; no @Controller, so its mapping does not clash.
class StandardController(
	val env: Environment,
	val toroConnector: ToroConnector,
) {
	@GetMapping(
		value = ["/registration/**", "/account/**", "/about/**"],
	)
	fun requestNewPassword(
		model: Model,
		csrfToken: CsrfToken,
		session: HttpSession,
	): String {
		val loginConfig = toroConnector.getLoginConfig()
		model["title"] = loginConfig.platformTitle
		model["faviconUrl"] = loginConfig.favIcon
		// True only if "dev" is explicitly active; default profiles are not counted.
		val devMode = env.activeProfiles.contains("dev")
		model["devMode"] = devMode
		model["csrf"] = csrfToken.token

		// This is the request saved before the login redirect; it is absent on a direct visit, and
		// then the mobile flag falls back to false.
		val savedRequest = session
			.getAttribute("SPRING_SECURITY_SAVED_REQUEST") as SavedRequest?
		val isMobileClient = savedRequest?.redirectUrl?.contains(
			JustOauthClients.JUST_MOBILE_LOGIN_CLIENT_ID)
			?: false
		model["isMobileClient"] = isMobileClient

		return "login"
	}
}
