/*
 * Holds one tenant's id, display name and optional subdomain.
 */
package de.braretix.authorization.tenant

import de.braretix.authorization.id.TenantId

data class Tenant(
  val id: TenantId,
  val name: String,
  val subdomain: String?,
)
