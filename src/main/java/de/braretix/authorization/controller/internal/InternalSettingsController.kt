/*
 * Provides internal endpoints to read a tenant's settings and to switch its mandatory-MFA flag.
 * Both delegate to SettingsService, and the write goes through upsert.
 */
package de.braretix.authorization.controller.internal

import de.braretix.authorization.id.TenantId
import de.braretix.authorization.settings.SettingsService
import de.braretix.authorization.settings.TenantSettings
import org.springframework.http.MediaType
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping(path = ["/internal/settings"], produces = [MediaType.APPLICATION_JSON_VALUE])
class InternalSettingsController(
    private val settingsService: SettingsService
) {

    /**
     * Both values come from the path, and the flag is bound as a Boolean, for example
     * /internal/settings/{tenantId}/mfaMandatory/true.
     */
    @PostMapping("/{tenantId}/mfaMandatory/{mfaMandatory}")
    fun setMFAMandatory(
        @PathVariable tenantId: TenantId,
        @PathVariable mfaMandatory: Boolean,
    ) {
        // Only tenantId and mfaMandatory are given here. Any other TenantSettings field falls back
        // to its constructor default in the object passed to upsert.
        settingsService.upsert(
            TenantSettings(
                tenantId = tenantId,
                mfaMandatory = mfaMandatory
            )
        )
    }

    @GetMapping("/{tenantId}")
    fun getTenantSettingsData(
        @PathVariable tenantId: TenantId
    ): TenantSettings? {
        // Returns null when the service finds no settings for the tenant.
        return settingsService.find(tenantId)
    }
}
