/*
 * Maps the login_design table with Exposed. Tenant and platform designs share one table and are
 * told apart by design_type, which holds TYPE_TENANT or TYPE_PLATFORM.
 */
package de.braretix.authorization.logindesign

import de.braretix.authorization.util.MAX_LENGTH_255
import de.braretix.authorization.util.MAX_LENGTH_64
import de.braretix.authorization.util.MAX_LENGTH_9
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.core.java.javaUUID
import org.jetbrains.exposed.v1.javatime.timestamp

object LoginDesigns : Table("login_design") {
    val id = long("id").autoIncrement()
    /**
     * Nullable so that rows not tied to a tenant can be stored.
     */
    val tenantId = javaUUID("tenant_id").nullable()
    val designType = varchar("design_type", MAX_LENGTH_255)
    /**
     * Holds the drive document id as text, up to MAX_LENGTH_64 characters; null when no icon is
     * set.
     */
    val loginIconId = varchar("login_icon_id", MAX_LENGTH_64).nullable()
    /**
     * Each colour column is limited to MAX_LENGTH_9 characters, so a longer value is rejected by
     * the database or Exposed.
     */
    val backgroundColor = varchar("background_color", MAX_LENGTH_9)
    val textColor = varchar("text_color", MAX_LENGTH_9)
    val buttonColor = varchar("button_color", MAX_LENGTH_9)
    val buttonTextColor = varchar("button_text_color", MAX_LENGTH_9)
    val linkColor = varchar("link_color", MAX_LENGTH_9)
    val createdBy = long("created_by")
    val updatedBy = long("updated_by")
    val createdAt = timestamp("created_at")
    val updatedAt = timestamp("updated_at")

    override val primaryKey = PrimaryKey(id)

    /**
     * These strings are written to and matched against design_type, so changing them orphans rows
     * that are already stored.
     */
    const val TYPE_TENANT = "TENANT"
    const val TYPE_PLATFORM = "PLATFORM"
}
