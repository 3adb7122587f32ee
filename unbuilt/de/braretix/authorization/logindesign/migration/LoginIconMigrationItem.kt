/*
 * One login design row whose icon URL still needs migrating.
 */
package de.braretix.authorization.logindesign.migration

import de.braretix.authorization.id.TenantId

data class LoginIconMigrationItem(
    val id: Long,
    val tenantId: TenantId?,
    val loginIconUrl: String,
)
