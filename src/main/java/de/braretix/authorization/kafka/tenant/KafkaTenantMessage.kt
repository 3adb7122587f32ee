/*
 * Jackson-bound tenant message: id and name must be present, subdomain may be missing, and
 * toTenantData copies all three.
 */
package de.braretix.authorization.kafka.tenant

import com.fasterxml.jackson.annotation.JsonProperty
import de.braretix.authorization.id.TenantId

internal data class KafkaTenantMessage(
    @param:JsonProperty(required = true) val id: TenantId,
    @param:JsonProperty(required = true) val name: String,
    val subdomain: String?,
) {
    fun toTenantData(): TenantData = TenantData(id, name, subdomain)
}
