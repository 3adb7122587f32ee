/*
 * Serves an internal JSON endpoint at /internal/scim/token for creating, reading and deleting API
 * tokens restricted to the SCIM scope. Each handler passes the caller's JustAuthorizationContext
 * to ApiTokenService, together with a one-element scope set, and returns whatever the service
 * returns.
 */
package de.braretix.authorization.controller.internal

import de.braretix.authorization.config.JustAuthorizationContext
import de.braretix.authorization.oauth2.client.ApiTokenService
import de.braretix.authorization.token.ApiToken
import de.braretix.authorization.token.Scope
import org.springframework.http.MediaType
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping(path = ["/internal/scim"], produces = [MediaType.APPLICATION_JSON_VALUE])
class InternalSCIMTokenController(val apiTokenService: ApiTokenService) {

    /**
     * Creates a token for the SCIM scope only, so callers cannot ask for any other scope through
     * this endpoint.
     */
    @PostMapping("/token")
    fun generateScimToken(authContext: JustAuthorizationContext): ApiToken {
        return apiTokenService.generateApiTokenForScope(authContext, setOf(Scope.SCIM))
    }

    /**
     * Returns null when the service has no current SCIM token, and Spring then writes a response
     * with no body.
     */
    @GetMapping("/token")
    fun getCurrentToken(authContext: JustAuthorizationContext): ApiToken? {
        return apiTokenService.getCurrentApiToken(authContext, setOf(Scope.SCIM))
    }

    /**
     * Returns nothing, so a successful delete replies without a body.
     */
    @DeleteMapping("/token")
    fun deleteScimTokens(authContext: JustAuthorizationContext) {
        apiTokenService.deleteApiTokensForScope(authContext, setOf(Scope.SCIM))
    }
}
