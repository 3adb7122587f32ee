/*
 * Holds a platform-level login page design, made of an optional icon document and five HexColor
 * values, all exposed through LoginDesignColorSettings.
 */
package de.braretix.authorization.logindesign

import de.braretix.authorization.id.DocumentId

data class PlatformLoginDesignSettings(
    override val loginIconId: DocumentId?,
    override val backgroundColor: HexColor,
    override val textColor: HexColor,
    override val buttonColor: HexColor,
    override val buttonTextColor: HexColor,
    override val linkColor: HexColor,
) : LoginDesignColorSettings
