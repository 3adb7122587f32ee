/*
 * API form of AutologinConfig, with the same fields plus a url string.
 */
package de.braretix.authorization.autologin

import de.braretix.authorization.id.ProfileId
import de.braretix.authorization.id.TenantId
import java.util.UUID

data class AutologinConfigAPIModel(
    val id: UUID,
    val tenantId: TenantId,
    val title: String,
    val profileId: ProfileId,
    val path: String,
    val url: String
)
