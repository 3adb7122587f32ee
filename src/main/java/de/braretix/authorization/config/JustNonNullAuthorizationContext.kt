package de.braretix.authorization.config

import de.braretix.authorization.connector.PermissionConnector
import de.braretix.authorization.id.LoginId
import de.braretix.authorization.id.ProfileId
import de.braretix.authorization.id.TenantId

/**
 * Same identity as JustAuthorizationContext, but tenant and login are guaranteed present, as
 * produced by toNonNullAuthContext.
 */
data class JustNonNullAuthorizationContext(
    /**
     * current logged in profile id
     */
    override val profileId: ProfileId,
    /**
     * current logged in tenant id
     */
    override val tenantId: TenantId,
    /**
     * current logged in profiles login id
     */
    override val loginId: LoginId,
    override val permissionConnector: PermissionConnector
) : AbstractJustAuthorizationContext()
