/*
 * Reads and writes tenant rows through Exposed, mapping them to and from Tenant values. The
 * class-level Transactional annotation gives every method a Spring transaction for its Exposed
 * calls.
 */
package de.braretix.authorization.tenant

import de.braretix.authorization.id.TenantId
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.upsert
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional

@Transactional
@Repository
open class TenantRepository {
  /**
   * Matches on the primary key, so at most one row comes back; the result is null when no row has
   * this id.
   */
  open fun find(id: TenantId): Tenant? = TenantTable
    .select(TenantTable.name, TenantTable.subdomain)
    .where { TenantTable.id eq id.value }
    .map { Tenant(id, it[TenantTable.name], it[TenantTable.subdomain]) }
    .singleOrNull()

  open fun upsert(tenant: Tenant) {
    TenantTable.upsert {
      it[id] = tenant.id.value
      it[name] = tenant.name
      it[subdomain] = tenant.subdomain
    }
  }

  open fun delete(id: TenantId) {
    TenantTable.deleteWhere { TenantTable.id eq id.value }
  }

  /**
   * Stops at the first matching row, so this is true when any tenant already uses the subdomain.
   */
  open fun existsBySubdomain(subdomain: String): Boolean =
    TenantTable.select(TenantTable.id)
      .where { TenantTable.subdomain eq subdomain }
      .limit(1)
      .any()
}
