/*
 * Finds login designs whose icon has no document id yet and writes the new id back after the file
 * is migrated. Found rows are exactly those with a null loginIconId, so each successful update
 * drops a row from later searches and a repeated run resumes where it stopped.
 */
package de.braretix.authorization.logindesign.migration

import de.braretix.authorization.id.DocumentId
import de.braretix.authorization.id.TenantId
import de.braretix.authorization.logindesign.LoginDesigns
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.isNull
import org.jetbrains.exposed.v1.core.neq
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional

@Repository
@Transactional
class LoginIconMigrationRepository {
    fun findItemsToMigrate(): List<LoginIconMigrationItem> {
        // Skips rows whose icon URL is empty or equals the fixed default image path; a null tenant
        // column stays null in the item.
        return LoginDesigns.selectAll()
            .where {
                (LoginDesigns.loginIconId.isNull()) and
                        (LoginDesigns.loginIconUrl neq "/storageserver/images/ngloginpagelogo/ngloginpage/default.png") and
                        (LoginDesigns.loginIconUrl neq "")
            }
            .map { row ->
                LoginIconMigrationItem(
                    id = row[LoginDesigns.id].toLong(),
                    tenantId = row[LoginDesigns.tenantId]?.let { TenantId.fromValue(it) },
                    loginIconUrl = row[LoginDesigns.loginIconUrl],
                )
            }
    }

    fun update(id: Long, loginIconId: DocumentId) {
        // Matches one design by primary key; an id with no row changes nothing.
        LoginDesigns.update({ LoginDesigns.id eq id }) {
            it[LoginDesigns.loginIconId] = loginIconId.toTypedString()
        }
    }
}
