/*
 * Reads and writes TOTP device rows in the totp_device table through Exposed, mapping between
 * TOTPDevice objects and TOTPDevices columns. Profile ids are stored as their string form and
 * parsed back with ProfileId.fromString. upsertDevice fills secret_new, while upsertLegacyDevice
 * fills the legacy secret column. The migration pair, findDevicesNeedingMigration followed by
 * updateEncryptedSecretNew, moves rows from the legacy shape to the new one.
 */
package de.braretix.authorization.totp

import de.braretix.authorization.id.ProfileId
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.isNotNull
import org.jetbrains.exposed.v1.core.isNull
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update
import org.jetbrains.exposed.v1.jdbc.upsert
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional
import java.time.Instant
import java.util.UUID

/**
 * The class-level annotation gives each public method a Spring-managed transaction unless the
 * caller already has one, so calls from a non-transactional caller each commit separately.
 */
@Transactional
@Repository
class TOTPDeviceRepository {
    /**
     * Upserts keyed on id. The legacy secret column is not in the statement, so an updated row
     * keeps its old legacy value and a newly inserted row gets null there.
     */
    fun upsertDevice(device: TOTPDevice) {
        TOTPDevices.upsert {
            it[TOTPDevices.id] = device.id
            it.set(TOTPDevices.profileId, device.profileId.toString())
            it.set(TOTPDevices.secretNew, device.encryptedSecretNew)
            it.set(TOTPDevices.confirmed, device.confirmed)
            it.set(TOTPDevices.createdAt, device.createdAt)
            it.set(TOTPDevices.confirmedAt, device.confirmedAt)
        }
    }

    /**
     * Inserts or updates a TOTPDevice using the legacy secret column.
     */
    fun upsertLegacyDevice(device: TOTPDevice) {
        TOTPDevices.upsert {
            it[TOTPDevices.id] = device.id
            it.set(TOTPDevices.profileId, device.profileId.toString())
            it.set(TOTPDevices.secret, device.encryptedSecret)
            it.set(TOTPDevices.confirmed, device.confirmed)
            it.set(TOTPDevices.createdAt, device.createdAt)
            it.set(TOTPDevices.confirmedAt, device.confirmedAt)
        }
    }

    fun setTOTPDeviceConfirmed(deviceId: UUID) {
        // Stamps confirmedAt with the current server time. An unknown id matches no row and
        // changes nothing.
        TOTPDevices.update({ TOTPDevices.id eq deviceId }) {
            it.set(TOTPDevices.confirmed, true)
            it.set(TOTPDevices.confirmedAt, Instant.now())
        }
    }

    /**
     * Finds all TOTPDevice records which still use the legacy column secret and need migration.
     */
    fun findDevicesNeedingMigration(): List<TOTPDevice> =
        TOTPDevices
            .selectAll()
            .where { TOTPDevices.secret.isNotNull() and TOTPDevices.secretNew.isNull() }
            .map { row ->
                TOTPDevice(
                    id = row[TOTPDevices.id].value,
                    profileId = ProfileId.fromString(row[TOTPDevices.profileId]),
                    encryptedSecret = row[TOTPDevices.secret],
                    encryptedSecretNew = row[TOTPDevices.secretNew],
                    confirmed = row[TOTPDevices.confirmed],
                    createdAt = row[TOTPDevices.createdAt],
                    confirmedAt = row[TOTPDevices.confirmedAt],
                )
            }

    /**
     * Updates only the secret_new column for a given TOTPDevice.
     */
    fun updateEncryptedSecretNew(
        deviceId: UUID,
        encryptedSecretNewValue: String,
    ) {
        // Touches no other column, so the legacy secret stays in place, but the row no longer
        // matches findDevicesNeedingMigration on the next run.
        TOTPDevices.update({ TOTPDevices.id eq deviceId }) {
            it.set(TOTPDevices.secretNew, encryptedSecretNewValue)
        }
    }

    /**
     * Kotlin's singleOrNull yields null both when no row matches and when two or more do, so a
     * profile with two device rows looks the same as one with none.
     */
    fun findTOTPDeviceByProfileId(id: ProfileId): TOTPDevice? =
        TOTPDevices
            .selectAll()
            .where(TOTPDevices.profileId eq id.toString())
            .singleOrNull()
            ?.let { row ->
                TOTPDevice(
                    id = row[TOTPDevices.id].value,
                    profileId = ProfileId.fromString(row[TOTPDevices.profileId]),
                    encryptedSecret = row[TOTPDevices.secret],
                    encryptedSecretNew = row[TOTPDevices.secretNew],
                    confirmed = row[TOTPDevices.confirmed],
                    createdAt = row[TOTPDevices.createdAt],
                    confirmedAt = row[TOTPDevices.confirmedAt],
                )
            }

    /**
     * Removes every row for the profile, not just one, and does nothing when none exists.
     */
    fun deleteTOTPDeviceByProfileId(id: ProfileId) {
        TOTPDevices.deleteWhere {
            profileId eq id.toString()
        }
    }
}
