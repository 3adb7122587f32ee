/*
 * Tenant-specific login page look: an optional icon document plus five colors, exposed through the
 * LoginDesignColorSettings interface and tied to one tenant by tenantId.
 */
package de.braretix.authorization.logindesign

import de.braretix.authorization.id.DocumentId
import de.braretix.authorization.id.TenantId

public data class TenantLoginDesignSettings(
    val tenantId: TenantId,
    override val loginIconId: DocumentId?,
    /**
     * the hex color code for the background
     */
    override val backgroundColor: HexColor,
    override val textColor: HexColor,
    override val buttonColor: HexColor,
    override val buttonTextColor: HexColor,
    override val linkColor: HexColor
) : LoginDesignColorSettings
