/*
 * Stores and reads login page designs in the LoginDesigns table: one row per tenant, matched by
 * tenant id, and one platform-wide row whose tenant id is null. Each upsert first runs an update
 * that returns the changed row, and inserts only when that update matched nothing. Reads and
 * deletes filter on the same tenant id or null condition. Two private mappers turn rows back into
 * settings objects, parsing the colour columns into HexColor and the icon column into DocumentId.
 * The class-level @Transactional runs each public method in a Spring transaction.
 */
package de.braretix.authorization.logindesign

import de.braretix.authorization.id.DocumentId
import de.braretix.authorization.id.ProfileId
import de.braretix.authorization.id.TenantId
import java.time.Instant
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.isNull
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insertReturning
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.updateReturning
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional

@Repository
@Transactional
class LoginDesignRepository {

    /**
     * Example: the first call for a tenant updates zero rows, so singleOrNull yields null and the
     * insert runs. Later calls go through the update, which leaves designType, createdBy and
     * createdAt as they were first written.
     */
    fun upsertTenantDesign(
        settings: TenantLoginDesignSettings,
        profileId: ProfileId,
    ): TenantLoginDesignSettings = with(LoginDesigns) {
        // Read once so that, on insert, createdAt and updatedAt hold the same instant.
        val now = Instant.now()
        LoginDesigns
            .updateReturning(where = { tenantId eq settings.tenantId.value }) {
                it[loginIconId] = settings.loginIconId?.toTypedString()
                it[backgroundColor] = settings.backgroundColor.toString()
                it[textColor] = settings.textColor.toString()
                it[buttonColor] = settings.buttonColor.toString()
                it[buttonTextColor] = settings.buttonTextColor.toString()
                it[linkColor] = settings.linkColor.toString()
                it[updatedBy] = profileId.value
                it[updatedAt] = now
            }.singleOrNull()?.let {
                // This return leaves the whole function with the updated row, so the insert below
                // is skipped.
                return it.toTenantLoginDesignSettings()
            }
        // Only the insert writes tenantId, designType and the created fields. The updated fields
        // start out equal to the created ones.
        return LoginDesigns.insertReturning {
            it[tenantId] = settings.tenantId.value
            it[designType] = TYPE_TENANT
            it[createdBy] = profileId.value
            it[createdAt] = now
            it[loginIconId] = settings.loginIconId?.toTypedString()
            it[textColor] = settings.textColor.toString()
            it[backgroundColor] = settings.backgroundColor.toString()
            it[buttonColor] = settings.buttonColor.toString()
            it[buttonTextColor] = settings.buttonTextColor.toString()
            it[linkColor] = settings.linkColor.toString()
            it[updatedBy] = profileId.value
            it[updatedAt] = now
        }.single().toTenantLoginDesignSettings()
    }

    /**
     * Returns null when the tenant has no row of its own.
     */
    fun findTenantDesign(tenantId: TenantId): TenantLoginDesignSettings? {
        return LoginDesigns
            .selectAll()
            .where { LoginDesigns.tenantId eq tenantId.value }
            .singleOrNull()
            ?.toTenantLoginDesignSettings()
    }

    /**
     * The deleted-row count is discarded, so deleting a design that does not exist has no visible
     * effect.
     */
    fun deleteTenantDesign(tenantId: TenantId) {
        LoginDesigns.deleteWhere { LoginDesigns.tenantId eq tenantId.value }
    }

    /**
     * Follows the same update-then-insert flow as the tenant upsert, but targets the row with a
     * null tenant id.
     */
    fun upsertPlatformDesign(
        settings: PlatformLoginDesignSettings,
        profileId: ProfileId,
    ): PlatformLoginDesignSettings = with(LoginDesigns) {
        val now = Instant.now()
        LoginDesigns
            .updateReturning(where = { tenantId.isNull() }) {
                it[loginIconId] = settings.loginIconId?.toTypedString()
                it[backgroundColor] = settings.backgroundColor.toString()
                it[textColor] = settings.textColor.toString()
                it[buttonColor] = settings.buttonColor.toString()
                it[buttonTextColor] = settings.buttonTextColor.toString()
                it[linkColor] = settings.linkColor.toString()
                it[updatedBy] = profileId.value
                it[updatedAt] = now
            }.singleOrNull()?.let {
                return it.toPlatformLoginDesignSettings()
            }
        return LoginDesigns.insertReturning {
            // A null tenant id is what the find, delete and update filters use to mark the
            // platform row.
            it[tenantId] = null
            it[designType] = TYPE_PLATFORM
            it[createdBy] = profileId.value
            it[createdAt] = now
            it[loginIconId] = settings.loginIconId?.toTypedString()
            it[backgroundColor] = settings.backgroundColor.toString()
            it[textColor] = settings.textColor.toString()
            it[buttonColor] = settings.buttonColor.toString()
            it[buttonTextColor] = settings.buttonTextColor.toString()
            it[linkColor] = settings.linkColor.toString()
            it[updatedBy] = profileId.value
            it[updatedAt] = now
        }.single().toPlatformLoginDesignSettings()
    }

    /**
     * Returns null until a platform design has been saved.
     */
    fun findPlatformDesign(): PlatformLoginDesignSettings? {
        return LoginDesigns
            .selectAll()
            .where { LoginDesigns.tenantId.isNull() }
            .singleOrNull()
            ?.toPlatformLoginDesignSettings()
    }

    /**
     * Only the null-tenant row matches, so tenant designs stay untouched.
     */
    fun deletePlatformDesign() {
        LoginDesigns.deleteWhere { tenantId.isNull() }
    }

    private fun ResultRow.toTenantLoginDesignSettings(): TenantLoginDesignSettings {
        // This throws if the row has no tenant id. Callers pass only rows that were selected,
        // updated or inserted with a non-null tenant id.
        val rowTenantId = requireNotNull(this[LoginDesigns.tenantId])
        val rowTenant = TenantId.fromValue(rowTenantId)
        // A null icon column stays null. Otherwise the string written by toTypedString is parsed
        // back.
        val loginIconId = this[LoginDesigns.loginIconId]?.let(DocumentId.Companion::fromString)
        // Every colour column is rebuilt from the string that the upserts stored through toString.
        val textColor = HexColor(this[LoginDesigns.textColor])
        val backgroundColor = HexColor(this[LoginDesigns.backgroundColor])
        val buttonColor = HexColor(this[LoginDesigns.buttonColor])
        val buttonTextColor = HexColor(this[LoginDesigns.buttonTextColor])
        val linkColor = HexColor(this[LoginDesigns.linkColor])
        return TenantLoginDesignSettings(
            tenantId = rowTenant,
            loginIconId = loginIconId,
            backgroundColor = backgroundColor,
            textColor = textColor,
            buttonColor = buttonColor,
            buttonTextColor = buttonTextColor,
            linkColor = linkColor,
        )
    }

    /**
     * Ignores the tenantId and designType columns and reads only the icon and colours.
     */
    private fun ResultRow.toPlatformLoginDesignSettings(): PlatformLoginDesignSettings {
        val loginIconId = this[LoginDesigns.loginIconId]?.let(DocumentId.Companion::fromString)
        val textColor = HexColor(this[LoginDesigns.textColor])
        val backgroundColor = HexColor(this[LoginDesigns.backgroundColor])
        val buttonColor = HexColor(this[LoginDesigns.buttonColor])
        val buttonTextColor = HexColor(this[LoginDesigns.buttonTextColor])
        val linkColor = HexColor(this[LoginDesigns.linkColor])
        return PlatformLoginDesignSettings(
            loginIconId = loginIconId,
            backgroundColor = backgroundColor,
            textColor = textColor,
            buttonColor = buttonColor,
            buttonTextColor = buttonTextColor,
            linkColor = linkColor,
        )
    }
}
