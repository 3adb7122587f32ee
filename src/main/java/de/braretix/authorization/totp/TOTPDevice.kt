/*
 * Describes a TOTP device tied to a profile, with secrets stored as encrypted strings and a
 * confirmation flag with timestamps. New instances get a random id and the current creation time.
 */
package de.braretix.authorization.totp

import de.braretix.authorization.id.ProfileId
import java.time.Instant
import java.util.UUID

data class TOTPDevice(
    val id: UUID = UUID.randomUUID(),
    val profileId: ProfileId,
    val encryptedSecret: String? = null,
    val encryptedSecretNew: String? = null,
    val confirmed: Boolean = false,
    val createdAt: Instant = Instant.now(),
    val confirmedAt: Instant? = null,
)
