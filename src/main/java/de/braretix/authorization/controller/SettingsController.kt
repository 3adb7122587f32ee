/*
 * Lets a tenant manager read and change the tenant's settings. The tenant id always comes from
 * checkTenantManager, never from the request, and the POST stores it together with the
 * mfaMandatory flag.
 */
package de.braretix.authorization.controller

import de.braretix.authorization.config.JustAuthorizationContext
import de.braretix.authorization.settings.SettingsService
import de.braretix.authorization.settings.TenantSettings
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping(value = ["/api/settings"], produces = ["application/json"])
class SettingsController(
    private val settingsService: SettingsService,
) {
    @PostMapping("/mfaMandatory/{mfaMandatory}")
    fun setMFAMandatory(@PathVariable mfaMandatory: Boolean, authContext: JustAuthorizationContext) {
        val tenantId = authContext.checkTenantManager()
        // The flag comes from the path, e.g. POST /api/settings/mfaMandatory/true, and is stored
        // with the tenant id via upsert, creating or replacing the tenant's record.
        settingsService.upsert(TenantSettings(tenantId, mfaMandatory))
    }

    @GetMapping
    fun getTenantSettingsData(
        authContext: JustAuthorizationContext,
    ): TenantSettings? {
        val tenantId = authContext.checkTenantManager()
        // Returns whatever find yields, including null.
        return settingsService.find(tenantId)
    }
}
