/*
 * Serves the fixed logged-out page: a GET to /loggedOut returns the oauth-logged-out view name
 * with no model data.
 */
package de.braretix.authorization.controller

import org.springframework.stereotype.Controller
import org.springframework.web.bind.annotation.GetMapping

@Controller
class OAuthLogoutController {

    @GetMapping("/loggedOut")
    fun loggedOut(): String {
        return LOGGED_OUT_TEMPLATE
    }

    companion object {
        private const val LOGGED_OUT_TEMPLATE = "oauth-logged-out"
    }
}
