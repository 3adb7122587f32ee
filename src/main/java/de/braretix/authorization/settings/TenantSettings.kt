/*
 * Per-tenant settings; the MFA flag defaults to the companion's mutable value, read at each
 * construction.
 */
package de.braretix.authorization.settings

import de.braretix.authorization.id.TenantId

data class TenantSettings(
    val tenantId: TenantId,
    val mfaMandatory: Boolean = MFA_MANDATORY_DEFAULT_FALSE,
) {
    companion object {
        var MFA_MANDATORY_DEFAULT_FALSE: Boolean = false
    }
}
