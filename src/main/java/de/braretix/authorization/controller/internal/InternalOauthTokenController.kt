/*
 * Internal REST endpoints under /internal/token that count or delete a profile's OAuth tokens,
 * split into mobile and desktop, or delete all tokens of a tenant. Each handler delegates to the
 * matching OauthTokenService method and returns its Int unchanged as the response body. Profile
 * and tenant identifiers come from the path.
 */
package de.braretix.authorization.controller.internal

import de.braretix.authorization.config.JustAuthorizationContext
import de.braretix.authorization.id.ProfileId
import de.braretix.authorization.id.TenantId
import de.braretix.authorization.oauth2.client.OauthTokenService
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/internal/token")
class InternalOauthTokenController(
    val oauthTokenService: OauthTokenService,
) {
    @DeleteMapping("/mobile/{profileId}")
    fun deleteMobileTokensForProfile(@PathVariable profileId: ProfileId): Int =
        oauthTokenService.deleteMobileTokensForProfile(profileId)

    @GetMapping("/mobile/{profileId}/count")
    fun countMobileTokensForProfile(@PathVariable profileId: ProfileId): Int =
        oauthTokenService.countMobileTokensForProfile(profileId)

    @DeleteMapping("/desktop/{profileId}")
    fun deleteDesktopTokensForProfile(
        @PathVariable profileId: ProfileId,
        @RequestParam(required = false, defaultValue = "false") excludeCurrentSession: Boolean,
        authContext: JustAuthorizationContext
    ): Int {
        // With excludeCurrentSession=true, the caller's loginId from the auth context is passed as
        // the login to exclude. Otherwise null is passed.
        val excludedLoginId = if (excludeCurrentSession) authContext.loginId else null
        return oauthTokenService.deleteDesktopTokensForProfile(profileId, excludedLoginId)
    }

    @GetMapping("/desktop/{profileId}/count")
    fun countDesktopTokensForProfile(@PathVariable profileId: ProfileId): Int =
        oauthTokenService.countDesktopTokensForProfile(profileId)

    /**
     * The path says login, but a single service call covers both the mobile and the desktop tokens
     * of the profile.
     */
    @DeleteMapping("/login/{profileId}")
    fun deleteMobileAndDesktopTokensForProfile(@PathVariable profileId: ProfileId): Int =
        oauthTokenService.deleteMobileAndDesktopTokensForProfile(profileId)

    /**
     * Works by tenant rather than by profile, and takes no auth context.
     */
    @DeleteMapping("/tenant/{tenantId}")
    fun deleteTokensForTenant(@PathVariable tenantId: TenantId): Int =
        oauthTokenService.deleteTokensForTenant(tenantId)
}
