/*
 * Declares the optional login icon reference and the five HexColor values that make up a login
 * design.
 */
package de.braretix.authorization.logindesign

import de.braretix.authorization.id.DocumentId

interface LoginDesignColorSettings {
    val loginIconId: DocumentId?

    val backgroundColor: HexColor

    val textColor: HexColor

    val buttonColor: HexColor

    val buttonTextColor: HexColor

    val linkColor: HexColor
}
