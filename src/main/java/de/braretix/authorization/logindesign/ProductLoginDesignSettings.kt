/*
 * Holds a product-level login page design with the same fields as the platform variant. The
 * companion object supplies a fallback design and a default icon path.
 */
package de.braretix.authorization.logindesign

import de.braretix.authorization.id.DocumentId

data class ProductLoginDesignSettings(
    override val loginIconId: DocumentId?,
    override val backgroundColor: HexColor,
    override val textColor: HexColor,
    override val buttonColor: HexColor,
    override val buttonTextColor: HexColor,
    override val linkColor: HexColor,
) : LoginDesignColorSettings {
    companion object {
        /**
         * A relative server path rather than a DocumentId, so it is kept apart from DEFAULT, whose
         * loginIconId stays null.
         */
        const val DEFAULT_LOGIN_ICON_URL = "/storageserver/images/ngloginpagelogo/ngloginpage/default.png"
        val DEFAULT = ProductLoginDesignSettings(
            loginIconId = null,
            backgroundColor = HexColor("#ffffff"),
            textColor = HexColor("#404040"),
            buttonColor = HexColor("#EC004A"),
            buttonTextColor = HexColor("#ffffff"),
            linkColor = HexColor("#EC004A")
        )
    }
}
