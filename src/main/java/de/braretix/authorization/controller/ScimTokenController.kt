/*
 * Exposes creating, reading and deleting a tenant's SCIM-scoped API token at /api/scim/token, and
 * leaves storage to ApiTokenService. Each handler first calls checkTenantManager, then passes the
 * auth context and a one-element set holding Scope.SCIM to the service.
 */
package de.braretix.authorization.controller

import de.braretix.authorization.config.JustAuthorizationContext
import de.braretix.authorization.oauth2.client.ApiTokenService
import de.braretix.authorization.token.ApiToken
import de.braretix.authorization.token.Scope
import de.braretix.authorization.util.maskSecret
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/api/scim", produces = ["application/json"])
class ScimTokenController(
    val apiTokenService: ApiTokenService,
) {
    @PostMapping("/token")
    fun generateScimToken(authContext: JustAuthorizationContext): ApiToken {
        authContext.checkTenantManager()
        // The freshly generated token is returned unmasked, unlike the GET below.
        return apiTokenService.generateApiTokenForScope(authContext, setOf(Scope.SCIM))
    }

    @GetMapping("/token")
    fun getCurrentToken(authContext: JustAuthorizationContext): ApiToken? {
        authContext.checkTenantManager()
        return apiTokenService.getCurrentApiToken(
            authContext,
            setOf(Scope.SCIM),
        )?.let {
            // Masks the secret in a copy so reads never expose the full token; a null from the
            // service passes through as null.
            it.copy(token = it.token.maskSecret())
        }
    }

    @DeleteMapping("/token")
    fun deleteScimTokens(authContext: JustAuthorizationContext) {
        authContext.checkTenantManager()
        return apiTokenService.deleteApiTokensForScope(authContext, setOf(Scope.SCIM))
    }
}
