/*
 * Holds two strings returned together: a secret and its QR code.
 */
package de.braretix.authorization.controller

data class TOTPSecretDto(
    val decryptedSecret: String,
    val qrCode: String,
)
