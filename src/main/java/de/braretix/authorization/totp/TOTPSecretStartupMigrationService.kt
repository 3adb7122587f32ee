/*
 * Re-encrypts TOTP secrets that exist only in the legacy column: each one is decrypted with
 * LegacyDeluxDecryptor and encrypted again with AES-GCM into secret_new. Both crypto objects are
 * built from the same configured password and hex string when the bean is created. A failure on
 * one device is logged and skipped, so its row still matches the migration query and is tried
 * again on the next start.
 */
package de.braretix.authorization.totp

import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.security.crypto.codec.Hex
import org.springframework.security.crypto.codec.Utf8
import org.springframework.security.crypto.encrypt.AesGcmBytesEncryptor
import org.springframework.stereotype.Service

@Service
class TOTPSecretStartupMigrationService(
    private val totpDeviceRepository: TOTPDeviceRepository,
    @param:Value("\${just.auth.mfaEncryptionPassword}")
    private val mfaEncryptionPassword: String,
) {
    /**
     * Built once when the bean is created. The password and hex string must stay unchanged for
     * secrets written now to be decryptable later.
     */
    val encryptor: AesGcmBytesEncryptor =
        AesGcmBytesEncryptor.withPassword(mfaEncryptionPassword, "5aa5c6f74e0861307d454f0ec6a38385").build()

    private val legacyDecryptor: LegacyDeluxDecryptor =
        LegacyDeluxDecryptor(
            mfaEncryptionPassword,
            "5aa5c6f74e0861307d454f0ec6a38385",
        )

    /**
     * Migrates all legacy TOTP secrets by decrypting them with the legacy decryptor
     * and re-encrypting with the current AES-GCM encryptor.
     *
     * @return The number of successfully migrated secrets
     */
    fun migrateLegacySecrets(): Int {
        val devicesNeedingMigration = totpDeviceRepository.findDevicesNeedingMigration()

        if (devicesNeedingMigration.isEmpty()) {
            LOG.info("No legacy TOTP secrets found for migration")
            return 0
        }

        LOG.info("Migrating {} legacy TOTP secrets", devicesNeedingMigration.size)

        var migratedCount = 0
        var failedCount = 0

        for (device in devicesNeedingMigration) {
            try {
                // requireNotNull cannot fail for rows from the migration query, because it filters
                // out null legacy secrets. Any decrypt or encrypt exception lands in the catch
                // below.
                val migratedSecret = encryptCurrentSecret(legacyDecryptor.decrypt(requireNotNull(device.encryptedSecret)))
                // Each update commits in its own repository transaction, so earlier successes stay
                // saved if a later device fails.
                totpDeviceRepository.updateEncryptedSecretNew(device.id, migratedSecret)
                migratedCount++
            } catch (exception: Exception) {
                failedCount++
                LOG.warn(
                    "Failed migrating legacy TOTP secret for device {} and profile {}. Keeping legacy secret unchanged.",
                    device.id,
                    device.profileId,
                    exception,
                )
            }
        }

        if (failedCount > 0) {
            LOG.warn(
                "Migrated {} TOTP secrets, {} failed and were left unchanged",
                migratedCount,
                failedCount,
            )
        } else {
            LOG.info("Successfully migrated {} TOTP secrets", migratedCount)
        }

        return migratedCount
    }

    /**
     * Encodes the secret as UTF-8, encrypts it, and hex-encodes the result at two characters per
     * byte. The encrypted output must therefore be at most 127 bytes to fit the 255-character
     * secret_new column.
     */
    fun encryptCurrentSecret(secret: String): String {
        val encrypted = encryptor.encrypt(Utf8.encode(secret))
        return String(Hex.encode(encrypted))
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(TOTPSecretStartupMigrationService::class.java)
    }
}
