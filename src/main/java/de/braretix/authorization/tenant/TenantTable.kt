package de.braretix.authorization.tenant

import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.core.java.javaUUID

object TenantTable : Table("tenant") {
  val id = javaUUID("id")
  val name = varchar("name", 255)
  /**
   * A tenant may have no subdomain.
   */
  val subdomain = varchar("subdomain", 255).nullable()

  override val primaryKey: PrimaryKey = PrimaryKey(id)
}
