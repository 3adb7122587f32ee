/*
 * Reads, writes and deletes the login design at two levels, tenant and platform, and resolves
 * which design applies to a login page. Tenant operations first pass a tenant-manager check, which
 * yields the tenant id, and platform writes pass a platform-manager check. Each write reads the
 * stored settings before it changes anything, so that the login icon can be kept in step with the
 * drive service. The repository is written only after that icon sync returns.
 */
package de.braretix.authorization.logindesign

import de.braretix.authorization.config.JustNonNullAuthorizationContext
import de.braretix.authorization.connector.DriveApiConnector
import de.braretix.authorization.controller.LoginDesignPayload
import de.braretix.authorization.id.DocumentId
import de.braretix.authorization.id.ItemId
import de.braretix.authorization.id.PlatformId
import de.braretix.authorization.id.ProfileId
import de.braretix.authorization.id.TenantId

import org.springframework.stereotype.Service

@Service
class LoginDesignService(
    private val repository: LoginDesignRepository,
    private val driveApiConnector: DriveApiConnector,
) {
    fun findTenantDesign(authCtx: JustNonNullAuthorizationContext): TenantLoginDesignSettings? {
        val tenantId = authCtx.checkTenantManager()
        return repository.findTenantDesign(tenantId)
    }

    fun updateTenantDesign(authCtx: JustNonNullAuthorizationContext, newDesign: LoginDesignPayload): TenantLoginDesignSettings {
        val tenantId = authCtx.checkTenantManager()
        val settings = newDesign.toTenantSettings(tenantId)
        val oldSettings = repository.findTenantDesign(tenantId)
        // If the drive call throws, the upsert below is not reached and the stored settings stay
        // as they were.
        syncIconChangesWithDrive(settings.loginIconId, oldSettings?.loginIconId, authCtx.tenantId, authCtx.profileId)
        return repository.upsertTenantDesign(settings, authCtx.profileId)
    }

    fun deleteTenantDesign(authCtx: JustNonNullAuthorizationContext) {
        val tenantId = authCtx.checkTenantManager()
        val oldSettings = repository.findTenantDesign(tenantId)
        // A null new icon makes the sync ask drive to delete the old icon, even when there was
        // none.
        syncIconChangesWithDrive(null, oldSettings?.loginIconId, tenantId, authCtx.profileId)
        repository.deleteTenantDesign(tenantId)
    }

    /**
     * No permission check is done here, unlike on the platform writes.
     */
    fun getPlatformDesign(): PlatformLoginDesignSettings? {
        return repository.findPlatformDesign()
    }

    fun updatePlatformDesign(authCtx: JustNonNullAuthorizationContext, newDesign: LoginDesignPayload): PlatformLoginDesignSettings {
        authCtx.checkPlatformManager()
        val settings = newDesign.toPlatformSettings()
        val oldSettings = repository.findPlatformDesign()
        syncIconChangesWithDrive(settings.loginIconId, oldSettings?.loginIconId, PLATFORM_ITEM_ID, authCtx.profileId)
        return repository.upsertPlatformDesign(settings, authCtx.profileId)
    }

    fun deletePlatformDesign(authCtx: JustNonNullAuthorizationContext) {
        authCtx.checkPlatformManager()
        val oldSettings = repository.findPlatformDesign()
        syncIconChangesWithDrive(null, oldSettings?.loginIconId, PLATFORM_ITEM_ID, authCtx.profileId)
        repository.deletePlatformDesign()
    }

    fun getProductDesign(): ProductLoginDesignSettings {
        return ProductLoginDesignSettings.DEFAULT
    }

    /**
     * Lookup falls back from tenant to platform to product. A null tenant id skips the tenant
     * query. A tenant with no stored row gets the platform design, and with no platform row either
     * the product default is returned.
     */
    fun resolveDesignForTenant(tenantId: TenantId?): LoginDesignColorSettings {
        val tenantDesign = tenantId?.let { repository.findTenantDesign(it) }
        if (tenantDesign != null) {
            return tenantDesign
        }
        val platformDesign = repository.findPlatformDesign()
        if (platformDesign != null) {
            return platformDesign
        }
        return ProductLoginDesignSettings.DEFAULT
    }

    /**
     * There are three cases. A new id differing from the old one, e.g. old A and new B, calls
     * replaceFile(A, B, …); with old null it calls replaceFile(null, B, …). A null new id calls
     * deleteFile(old, …). An equal, non-null id, e.g. A and A, does nothing.
     */
    private fun syncIconChangesWithDrive(iconId: DocumentId?, oldIconId: DocumentId?, itemId: ItemId, profileId: ProfileId) {
        if (iconId != null && iconId != oldIconId) {
            driveApiConnector.replaceFile(oldIconId, iconId, itemId, profileId)
        } else if (iconId == null) {
            driveApiConnector.deleteFile(oldIconId, profileId)
        }
    }

    companion object {
        /**
         * Fixed item id under which platform-level icons are passed to drive, since the platform
         * has no tenant id of its own.
         */
        private val PLATFORM_ITEM_ID: PlatformId = PlatformId.fromValue(0L)
    }
}
