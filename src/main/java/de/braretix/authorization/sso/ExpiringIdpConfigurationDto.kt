/*
 * An immutable record that pairs a tenant's identity provider registration and name with its
 * expiry instant.
 */
package de.braretix.authorization.sso

import de.braretix.authorization.id.TenantId
import java.time.Instant

data class ExpiringIdpConfigurationDto(
    val tenantId: TenantId,
    val registrationId: String,
    val idpName: String,
    val expiresAt: Instant
)
