/*
 * Exposed table holding one MFA-mandatory flag per tenant UUID, keyed by tenant.
 */
package de.braretix.authorization.settings

import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.core.java.javaUUID

object Settings: Table("settings") {
    val tenantId = javaUUID("tenant_id")
    val mfaMandatory = bool("mfa_mandatory")

    override val primaryKey = PrimaryKey(tenantId)
}
