/*
 * Carries a login design's icon id and five colors between HTTP and the settings types, converting
 * in both directions. The same six values feed both tenant-scoped and platform-wide settings, so
 * one payload shape serves both. fromSettings reads them back from any LoginDesignColorSettings.
 */
package de.braretix.authorization.controller

import de.braretix.authorization.id.DocumentId
import de.braretix.authorization.id.TenantId
import de.braretix.authorization.logindesign.HexColor
import de.braretix.authorization.logindesign.LoginDesignColorSettings
import de.braretix.authorization.logindesign.PlatformLoginDesignSettings
import de.braretix.authorization.logindesign.TenantLoginDesignSettings

data class LoginDesignPayload(
    val loginIconId: DocumentId?,
    val backgroundColor: HexColor,
    val textColor: HexColor,
    val buttonColor: HexColor,
    val buttonTextColor: HexColor,
    val linkColor: HexColor,
) {
    /**
     * Passes the values by position after tenantId, so their order must match the
     * TenantLoginDesignSettings constructor.
     */
    fun toTenantSettings(tenantId: TenantId) = TenantLoginDesignSettings(
        tenantId,
        loginIconId,
        backgroundColor,
        textColor,
        buttonColor,
        buttonTextColor,
        linkColor,
    )

    /**
     * Same order as above, without a tenant.
     */
    fun toPlatformSettings() = PlatformLoginDesignSettings(
        loginIconId,
        backgroundColor,
        textColor,
        buttonColor,
        buttonTextColor,
        linkColor,
    )

    companion object {
        fun fromSettings(settings: LoginDesignColorSettings) = LoginDesignPayload(
            settings.loginIconId,
            settings.backgroundColor,
            settings.textColor,
            settings.buttonColor,
            settings.buttonTextColor,
            settings.linkColor,
        )
    }
}
