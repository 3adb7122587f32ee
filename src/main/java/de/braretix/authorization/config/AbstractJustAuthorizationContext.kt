/*
 * Base for authorization contexts: subclasses supply the profile, an optional tenant and login,
 * and a permission connector. The check methods turn the connector's answers into
 * PermissionDeniedException throws.
 */
package de.braretix.authorization.config

import de.braretix.authorization.connector.PermissionConnector
import de.braretix.authorization.connector.PermissionDeniedException
import de.braretix.authorization.id.ItemId
import de.braretix.authorization.id.LoginId
import de.braretix.authorization.id.ProfileId
import de.braretix.authorization.id.TenantId

abstract class AbstractJustAuthorizationContext {

    abstract val profileId: ProfileId
    abstract val tenantId: TenantId?
    abstract val loginId: LoginId?

    protected abstract val permissionConnector: PermissionConnector

    /**
     * Checks that the context has the TENANT MANAGE permission and returns the tenant ID.
     */
    fun checkTenantManager(): TenantId {
        // The tenant ID serves both as the item checked and as the value returned, so a null
        // tenant always fails.
        return checkManage(tenantId, tenantId)
    }

    fun isSuperAdmin(): Boolean {
        return permissionConnector.isSuperAdmin(profileId)
    }

    fun checkSuperAdmin() {
        if(!isSuperAdmin()) {
            throw PermissionDeniedException("User with ID $profileId is not a SUPERADMIN")
        }
    }

    /**
     * Uses the same super-admin test as checkSuperAdmin, differing only in the message.
     */
    fun checkPlatformManager() {
        if(!isSuperAdmin()) {
            throw PermissionDeniedException("User with ID $profileId is not allowed to manage " +
                    "platform settings")
        }
    }

    /**
     * A null item ID yields false without calling the connector.
     */
    fun mayManage(itemId: ItemId?): Boolean = itemId != null && permissionConnector.mayManage(itemId, profileId)

    /**
     * Throws when value is null even if the item may be managed; otherwise returns value as a
     * non-null T.
     */
    fun <T> checkManage(itemId: ItemId?, value: T?): T {
        if(value == null || !mayManage(itemId)) {
            throw PermissionDeniedException("User with ID $profileId is not allowed to manage $itemId")
        }
        return value
    }

}
