/*
 * Carries the login page design values between the API and the settings types. It builds a payload
 * from any LoginDesignColorSettings and converts it back to either tenant-scoped or platform-wide
 * settings. The six design fields are copied unchanged in both directions, and only the tenant
 * conversion adds the tenant id.
 */
package de.braretix.authorization.controller.internal

import de.braretix.authorization.id.DocumentId
import de.braretix.authorization.id.TenantId
import de.braretix.authorization.logindesign.HexColor
import de.braretix.authorization.logindesign.LoginDesignColorSettings
import de.braretix.authorization.logindesign.PlatformLoginDesignSettings
import de.braretix.authorization.logindesign.TenantLoginDesignSettings

/**
 * The icon id is nullable, while every colour is required.
 */
data class LoginDesignPayload(
    val loginIconId: DocumentId?,
    val backgroundColor: HexColor,
    val textColor: HexColor,
    val buttonColor: HexColor,
    val buttonTextColor: HexColor,
    val linkColor: HexColor,
) {
    companion object {
        /**
         * Accepts the shared LoginDesignColorSettings type, so tenant and platform settings can
         * both be turned into the same payload.
         */
        fun fromSettings(settings: LoginDesignColorSettings): LoginDesignPayload {
            return LoginDesignPayload(
                loginIconId = settings.loginIconId,
                backgroundColor = settings.backgroundColor,
                textColor = settings.textColor,
                buttonColor = settings.buttonColor,
                buttonTextColor = settings.buttonTextColor,
                linkColor = settings.linkColor,
            )
        }
    }

    /**
     * The tenant id is supplied by the caller because the payload does not carry one.
     */
    fun toTenantSettings(tenantId: TenantId): TenantLoginDesignSettings {
        return TenantLoginDesignSettings(
            tenantId = tenantId,
            loginIconId = loginIconId,
            backgroundColor = backgroundColor,
            textColor = textColor,
            buttonColor = buttonColor,
            buttonTextColor = buttonTextColor,
            linkColor = linkColor,
        )
    }

    /**
     * Produces the same six fields without a tenant id, for the platform-wide design.
     */
    fun toPlatformSettings(): PlatformLoginDesignSettings {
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
