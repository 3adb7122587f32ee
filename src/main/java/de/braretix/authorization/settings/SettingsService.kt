/*
 * Delegates tenant settings storage to SettingsRepository and adds creation of default settings
 * for tenants that have none.
 */
package de.braretix.authorization.settings

import de.braretix.authorization.id.TenantId
import org.springframework.stereotype.Service

@Service
class SettingsService(
    private val settingsRepo: SettingsRepository
) {
    fun upsert(tenantSettings: TenantSettings) {
        settingsRepo.upsert(tenantSettings)
    }

    /**
     * New rows take the default MFA flag; an existing row is left unchanged.
     */
    fun insertIfTenantDoesNotExist(tenantId: TenantId) {
        if (find(tenantId) == null)
            settingsRepo.insert(TenantSettings(tenantId))
    }

    fun find(tenantId: TenantId): TenantSettings? {
        return settingsRepo.find(tenantId)
    }

    fun delete(tenantId: TenantId) {
        settingsRepo.delete(tenantId)
    }
}
