/*
 * Exposed mapping of stored autologin configurations, keyed by id; the path column allows 128
 * characters, the service's maximum path length.
 */
package de.braretix.authorization.autologin

import de.braretix.authorization.util.MAX_LENGTH_255
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.core.java.javaUUID

object AutologinConfigs : Table("autologin_config") {
    val id = javaUUID("id")
    val tenantId = javaUUID("tenant_id")
    val title = varchar("title", length = MAX_LENGTH_255)
    val profileId = varchar("profile_id", length = MAX_LENGTH_255)
    val path = varchar("path", length = 128)

    override val primaryKey = PrimaryKey(id)
}
