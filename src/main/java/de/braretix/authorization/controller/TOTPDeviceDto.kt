/*
 * Pairs a TOTP device's UUID with its creation instant.
 */
package de.braretix.authorization.controller

import java.time.Instant
import java.util.UUID

data class TOTPDeviceDto(
    val id: UUID,
    val createdAt: Instant
)
