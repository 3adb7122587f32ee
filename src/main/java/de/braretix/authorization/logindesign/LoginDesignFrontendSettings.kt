/*
 * Copies any LoginDesignColorSettings implementation into a plain data class holding the icon id
 * and five colors, giving callers a value with data-class equality and copy, detached from the
 * implementing object.
 */
package de.braretix.authorization.logindesign

import de.braretix.authorization.id.DocumentId

/**
 * Frontend-safe view of color/image settings for login design.
 */
data class LoginDesignFrontendSettings(
    val loginIconId: DocumentId?,
    val backgroundColor: HexColor,
    val textColor: HexColor,
    val buttonColor: HexColor,
    val buttonTextColor: HexColor,
    val linkColor: HexColor,
) {
    companion object {
        /**
         * Maps each property one to one with no conversion; loginIconId stays null when the source
         * has no icon.
         */
        fun fromSettings(settings: LoginDesignColorSettings) =
            LoginDesignFrontendSettings(
                loginIconId = settings.loginIconId,
                backgroundColor = settings.backgroundColor,
                textColor = settings.textColor,
                buttonColor = settings.buttonColor,
                buttonTextColor = settings.buttonTextColor,
                linkColor = settings.linkColor,
            )
    }
}
