/*
 * Defines the totp_device table with a UUID primary key, a profile reference stored as text, two
 * nullable secret columns and the confirmation state.
 */
package de.braretix.authorization.totp

import de.braretix.authorization.util.MAX_LENGTH_255
import org.jetbrains.exposed.v1.core.dao.id.java.UUIDTable
import org.jetbrains.exposed.v1.javatime.timestamp

object TOTPDevices : UUIDTable("totp_device") {
    val profileId = varchar("profile_id", MAX_LENGTH_255)

    // legacy column
    val secret = varchar("secret", MAX_LENGTH_255).nullable()

    // new column for secrets encrypted with the current encryptor
    val secretNew = varchar("secret_new", MAX_LENGTH_255).nullable()

    val confirmed = bool("confirmed")
    val createdAt = timestamp("created_at")
    /**
     * Stays null until setTOTPDeviceConfirmed stamps it.
     */
    val confirmedAt = timestamp("confirmed_at").nullable()
}
