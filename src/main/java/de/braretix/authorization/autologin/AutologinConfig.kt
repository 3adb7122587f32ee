/*
 * Holds one autologin entry: an id, a tenant, a title, a profile and a path.
 */
package de.braretix.authorization.autologin

import de.braretix.authorization.id.ProfileId
import de.braretix.authorization.id.TenantId
import java.util.UUID

data class AutologinConfig(
    val id: UUID,
    val tenantId: TenantId,
    val title: String,
    val profileId: ProfileId,
    val path: String
)
