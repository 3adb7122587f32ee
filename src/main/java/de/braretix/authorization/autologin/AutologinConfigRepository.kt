/*
 * Persists autologin configs in the AutologinConfigs table through Exposed. Every read, update and
 * delete filters by tenant id as well as by id or path, so each call sees only the given tenant's
 * rows. The class-level @Transactional runs each public call in a Spring transaction, which is
 * what lets the Exposed statements execute. The class is open so Spring can proxy it.
 * toAutoLoginConfig turns each stored row back into an AutologinConfig with typed tenant and
 * profile ids.
 */
package de.braretix.authorization.autologin

import de.braretix.authorization.id.ProfileId
import de.braretix.authorization.id.TenantId
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional
import java.util.UUID

@Repository
@Transactional
open class AutologinConfigRepository {

	fun insert(config: AutologinConfig) {
		AutologinConfigs.insert { statement ->
			statement[id] = config.id
			// The tenant is stored as its raw value and rebuilt with TenantId.fromValue when read.
			statement[tenantId] = config.tenantId.value
			statement[title] = config.title
			// The profile is stored as a typed string, which ProfileId.fromString parses back in
			// the mapper.
			statement[profileId] = config.profileId.toTypedString()
			statement[path] = config.path
		}
	}

	/**
	 * Only title, profile and path change; id and tenant stay fixed. Returns the number of rows
	 * changed, which is 0 when the id belongs to no row of this tenant.
	 */
	fun update(config: AutologinConfig): Int =
		AutologinConfigs.update({ (AutologinConfigs.tenantId eq config.tenantId.value) and (AutologinConfigs.id eq config.id) }) { statement ->
			statement[title] = config.title
			statement[profileId] = config.profileId.toTypedString()
			statement[path] = config.path
		}

	/**
	 * singleOrNull gives null both when no row matches and when more than one does.
	 */
	fun find(tenantId: TenantId, id: UUID): AutologinConfig? =
		AutologinConfigs.selectAll()
			.where { (AutologinConfigs.tenantId eq tenantId.value) and (AutologinConfigs.id eq id) }
			.singleOrNull()
			?.toAutoLoginConfig()

	/**
	 * Lowercases the requested path before comparing, so a request for /Home is looked up as
	 * /home.
	 */
	fun findByPath(tenantId: TenantId, path: String): AutologinConfig? =
		AutologinConfigs.selectAll()
			.where { (AutologinConfigs.tenantId eq tenantId.value) and (AutologinConfigs.path eq path.lowercase()) }
			.singleOrNull()
			?.toAutoLoginConfig()

	/**
	 * Returns an empty list when the tenant has no configs.
	 */
	fun findAll(tenantId: TenantId): List<AutologinConfig> =
		AutologinConfigs.selectAll()
			.where { AutologinConfigs.tenantId eq tenantId.value }
			.map { it.toAutoLoginConfig() }

	/**
	 * Returns the number of rows deleted, which is 0 when the id is unknown for this tenant.
	 */
	fun delete(tenantId: TenantId, id: UUID): Int =
		AutologinConfigs.deleteWhere { (AutologinConfigs.tenantId eq tenantId.value) and (AutologinConfigs.id eq id) }

	private fun ResultRow.toAutoLoginConfig(): AutologinConfig =
		AutologinConfig(
			id = this[AutologinConfigs.id],
			tenantId = TenantId.fromValue(this[AutologinConfigs.tenantId]),
			title = this[AutologinConfigs.title],
			profileId = ProfileId.fromString(this[AutologinConfigs.profileId]),
			path = this[AutologinConfigs.path],
		)
}
