/*
 * Defines the tenant table: a UUID key, a name and an optional subdomain, with both text columns
 * capped at MAX_LENGTH_255.
 */
package de.braretix.authorization.tenant

import de.braretix.authorization.util.MAX_LENGTH_255
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.core.java.javaUUID

object TenantTable : Table("tenant") {
  val id = javaUUID("id")
  val name = varchar("name", MAX_LENGTH_255)
  val subdomain = varchar("subdomain", MAX_LENGTH_255).nullable()

  /**
   * Upsert in the repository uses this key to decide between insert and update.
   */
  override val primaryKey: PrimaryKey = PrimaryKey(id)
}
