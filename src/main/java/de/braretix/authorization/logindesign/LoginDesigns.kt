package de.braretix.authorization.logindesign

import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.core.java.javaUUID
import org.jetbrains.exposed.v1.javatime.timestamp

object LoginDesigns : Table("login_design") {
    val id = long("id").autoIncrement()
    /**
     * Nullable so rows of the platform type can exist without a tenant.
     */
    val tenantId = javaUUID("tenant_id").nullable()
    val designType = varchar("design_type", 255)
    val loginIconId = varchar("login_icon_id", 64).nullable()
    /**
     * Nine characters fit a colour string such as "#RRGGBBAA".
     */
    val backgroundColor = varchar("background_color", 9)
    val textColor = varchar("text_color", 9)
    val buttonColor = varchar("button_color", 9)
    val buttonTextColor = varchar("button_text_color", 9)
    val linkColor = varchar("link_color", 9)
    val createdBy = long("created_by")
    val updatedBy = long("updated_by")
    val createdAt = timestamp("created_at")
    val updatedAt = timestamp("updated_at")

    override val primaryKey = PrimaryKey(id)

    /**
     * Values stored in design_type to tell tenant rows from platform rows.
     */
    const val TYPE_TENANT = "TENANT"
    const val TYPE_PLATFORM = "PLATFORM"
}
