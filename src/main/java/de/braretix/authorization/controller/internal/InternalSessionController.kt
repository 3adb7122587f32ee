/*
 * Answers internal checks on whether the session behind a login id is still active. It looks up
 * the stored OAuth2 authorization and tests it with the isSessionActive extension.
 */
package de.braretix.authorization.controller.internal

import de.braretix.authorization.id.LoginId
import de.braretix.authorization.oauth2.client.Oauth2AuthorizationService
import de.braretix.authorization.oauth2.client.isSessionActive
import org.springframework.http.MediaType
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestMethod
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping(path = ["/internal/session"], produces = [MediaType.APPLICATION_JSON_VALUE])
class InternalSessionController(
    val authorizationService: Oauth2AuthorizationService
) {

    @RequestMapping(path = ["/check"], method = [RequestMethod.GET])
    fun checkSession(
        @RequestParam loginId: LoginId,
    ): Boolean {
        // The authorization is looked up by the login id's string form.
        val auth = authorizationService.findById(loginId.toString())
        // The null check short-circuits, so a missing authorization yields false instead of
        // calling isSessionActive on null.
        return auth != null && auth.isSessionActive()
    }
}
