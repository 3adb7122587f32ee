/*
 * Answers manage and superadmin questions for a profile by calling PermissionRequestConnector.
 * Items become manage roles and the profile becomes the subject role. Results come back keyed by
 * role, are mapped back to item ids through the '@' suffix, and only AuthorizationResult.OK counts
 * as allowed.
 */
package de.braretix.authorization.connector

import de.braretix.authorization.id.ItemId
import de.braretix.authorization.id.ProfileId
import de.braretix.authorization.id.TenantId
import de.braretix.permission.client.model.AuthorizationResult
import de.braretix.permission.client.model.Role
import de.braretix.permission.client.rest.PermissionRequestConnector
import org.springframework.stereotype.Service

// The item id follows the '@' in the role string
fun Role.toItemId(): ItemId = ItemId.fromString(this.asString().substringAfter('@'))

@Service
class PermissionConnector(
    private val permissionRequestConnector: PermissionRequestConnector,
) {
    // The tenant id is checked as an item; if the result lacks it, the null lookup compares
    // unequal and gives false.
    fun isTenantManager(tenantId: TenantId, profileId: ProfileId): Boolean =
        mayManageResults(listOf(tenantId), profileId)[tenantId] == AuthorizationResult.OK

    // first() throws NoSuchElementException if the returned map is empty.
    fun mayManage(item: ItemId, userId: ProfileId): Boolean =
        mayManage(listOf(item), userId).values.first()

    fun mayManage(items: Collection<ItemId>, userId: ProfileId): Map<ItemId, Boolean> =
        mayManageResults(items, userId)
            .mapValues { it.value == AuthorizationResult.OK }

    // toSet drops duplicate items. If two roles yield the same item id, mapKeys keeps the later
    // entry.
    private fun mayManageResults(
        items: Collection<ItemId>,
        userId: ProfileId,
    ): Map<ItemId, AuthorizationResult> = permissionRequestConnector.hasRoles(
        items.toSet().map { Role.manage(it.toTypedString()) },
        setOf(Role.create(userId.toTypedString())),
    ).mapKeys { it.key.toItemId() }
        .mapValues { it.value }

    // A missing SUPERADMIN entry compares unequal to OK, so the answer is false.
    fun isSuperAdmin(userId: ProfileId): Boolean =
        permissionRequestConnector.hasRoles(
            setOf(Role.SUPERADMIN),
            setOf(Role.create(userId.toTypedString())),
        )[Role.SUPERADMIN] == AuthorizationResult.OK
}
