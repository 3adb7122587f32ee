/*
 * Holds the current login's authorization context, in which the tenant and login ids may be null,
 * and converts it to the non-null context when both ids are present.
 */
package de.braretix.authorization.config

import de.braretix.authorization.connector.PermissionConnector
import de.braretix.authorization.id.LoginId
import de.braretix.authorization.id.ProfileId
import de.braretix.authorization.id.TenantId

data class JustAuthorizationContext(
    /**
     * current logged in profile id
     */
    override val profileId: ProfileId,
    /**
     * current logged in tenant id
     */
    override val tenantId: TenantId?,
    /**
     * current logged in profiles login id
     */
    override val loginId: LoginId?,

    val isShowroomLogin: Boolean = false,
    override val permissionConnector: PermissionConnector,
) : AbstractJustAuthorizationContext() {

    /**
     * Throws IllegalArgumentException if tenantId or loginId is null, and drops isShowroomLogin
     * because the non-null context has no such field.
     */
    fun toNonNullAuthContext() = JustNonNullAuthorizationContext(
        profileId,
        requireNotNull(tenantId) {},
        requireNotNull(loginId) {},
        permissionConnector
    )
}
