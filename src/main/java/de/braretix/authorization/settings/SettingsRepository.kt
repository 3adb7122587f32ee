/*
 * Stores and loads TenantSettings as rows of the Settings table, converting between TenantId and
 * its raw UUID. The class-level annotation runs each method in a Spring transaction.
 */
package de.braretix.authorization.settings

import de.braretix.authorization.id.TenantId
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.upsert
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional

@Transactional
@Repository
class SettingsRepository {
    /**
     * This is a plain insert, so a second insert for the same tenant is rejected by the primary
     * key.
     */
    fun insert(tenantSettings: TenantSettings) {
        Settings.insert {
            it[this.tenantId] = tenantSettings.tenantId.value
            it[this.mfaMandatory] = tenantSettings.mfaMandatory
        }
    }

    /**
     * Keyed on tenant_id, so an existing row has its flag overwritten and a missing one is
     * created.
     */
    fun upsert(tenantSettings: TenantSettings) {
        Settings.upsert {
            it[this.tenantId] = tenantSettings.tenantId.value
            it[this.mfaMandatory] = tenantSettings.mfaMandatory
        }
    }

    fun find(id: TenantId): TenantSettings? {

        val row = Settings.selectAll()
            .where {
                Settings.tenantId eq id.value
            }.singleOrNull()

        // No row yields null; the primary key allows at most one match.
        return row?.let {
            TenantSettings(
                tenantId = TenantId.fromValue(
                    it[Settings.tenantId]
                ),
                mfaMandatory = it[Settings.mfaMandatory]
            )
        }
    }

    fun delete(id: TenantId) {
        Settings.deleteWhere {
            Settings.tenantId eq id.value
        }
    }
}
