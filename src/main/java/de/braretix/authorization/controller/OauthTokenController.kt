/*
 * Exposes DELETE endpoints under /api/token/tenant that remove OAuth tokens for a tenant: all of
 * them, only mobile ones, or only desktop ones. Each handler first runs the tenant-manager check,
 * which yields the tenant id. It then passes that id to the token service and returns the
 * service's integer result.
 */
package de.braretix.authorization.controller

import de.braretix.authorization.config.JustAuthorizationContext
import de.braretix.authorization.oauth2.client.OauthTokenService
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/api/token")
class OauthTokenController(
    val oauthTokenService: OauthTokenService
) {

    @DeleteMapping("/tenant")
    fun deleteTokensForTenant(authContext: JustAuthorizationContext): Int {
        // The tenant comes from the check's result rather than from the request, so none of these
        // endpoints takes a tenant parameter.
        val tenantId = authContext.checkTenantManager()
        return oauthTokenService.deleteTokensForTenant(tenantId)
    }

    @DeleteMapping("/tenant/mobile")
    fun deleteMobileTokensForTenant(authContext: JustAuthorizationContext): Int {
        val tenantId = authContext.checkTenantManager()
        return oauthTokenService.deleteMobileTokensForTenant(tenantId)
    }

    @DeleteMapping("/tenant/desktop")
    fun deleteDesktopTokensForTenant(authContext: JustAuthorizationContext): Int {
        val tenantId = authContext.checkTenantManager()
        return oauthTokenService.deleteDesktopTokensForTenant(tenantId)
    }
}
