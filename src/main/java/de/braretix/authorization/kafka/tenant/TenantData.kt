/*
 * Tenant fields handled by the consumer; subdomain may be null.
 */
package de.braretix.authorization.kafka.tenant

import de.braretix.authorization.id.TenantId

data class TenantData(
    val id: TenantId,
    val name: String,
    val subdomain: String?,
)
