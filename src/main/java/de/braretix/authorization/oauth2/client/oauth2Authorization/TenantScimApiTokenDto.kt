package de.braretix.authorization.oauth2.client.oauth2Authorization

import de.braretix.authorization.id.TenantId
import de.braretix.authorization.token.ApiToken

/**
 * A tenant-scoped SCIM API token.
 */
data class TenantScimApiTokenDto(
    val tenantId: TenantId,
    val token: ApiToken,
)
