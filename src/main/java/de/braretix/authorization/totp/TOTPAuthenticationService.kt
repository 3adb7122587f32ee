/*
 * Manages one TOTP device per profile: it creates a device with a fresh secret and QR code, shows
 * a pending secret again, verifies codes and confirms the device on the first valid code, and
 * deletes or lists it behind an access check. Secrets are encrypted through the migration service
 * before storing and decrypted from hex for each check or reshow. Both public check methods share
 * checkCodeAndConfirmDevice: one throws on failure, the other returns a boolean. isMFARequired
 * combines the tenant's settings with the device's confirmation.
 */
package de.braretix.authorization.totp

import de.braretix.authorization.config.JustAuthorizationContext
import de.braretix.authorization.controller.TOTPDeviceDto
import de.braretix.authorization.controller.TOTPSecretDto
import de.braretix.authorization.id.ProfileId
import de.braretix.authorization.oauth2.JustUser
import de.braretix.authorization.settings.SettingsService
import de.braretix.jwtfilter.JwtAuthenticationToken
import dev.samstevens.totp.code.DefaultCodeGenerator
import dev.samstevens.totp.code.DefaultCodeVerifier
import dev.samstevens.totp.qr.QrData
import dev.samstevens.totp.qr.ZxingPngQrGenerator
import dev.samstevens.totp.secret.DefaultSecretGenerator
import dev.samstevens.totp.time.SystemTimeProvider
import dev.samstevens.totp.util.Utils
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.crypto.codec.Hex
import org.springframework.security.crypto.codec.Utf8
import org.springframework.stereotype.Service

/**
 * RFC 6238 codes (SHA1, 6 digits, 30 s, one step either side). Secrets are stored as secret_new,
 * encrypted with the encryptor of the startup migration. The QR code is a PNG data URI.
 */
@Service
class TOTPAuthenticationService(
    private val totpDeviceRepository: TOTPDeviceRepository,
    private val settingsService: SettingsService,
    private val migrationService: TOTPSecretStartupMigrationService,
) {
    private val codeVerifier = DefaultCodeVerifier(DefaultCodeGenerator(), SystemTimeProvider())
    private val qrGenerator = ZxingPngQrGenerator()

    /**
     * Required when the user's tenant makes MFA mandatory or the user has confirmed a device.
     */
    fun isMFARequired(user: JustUser): Boolean =
        user.tenantId?.let { settingsService.find(it)?.mfaMandatory } == true ||
                userHasConfirmedTOTPDevice(user.profileId)

    /**
     * For any result but OK it throws TOTPAuthenticationException with the result's message, so a
     * missing code, a missing device and a wrong code stay distinguishable.
     */
    fun checkTOTPCodeAndConfirmDevice(authentication: TOTPAuthentication) {
        val result = checkCodeAndConfirmDevice(authentication.principal.profileId, authentication.code)
        if (result != TOTPCheckResult.OK) throw TOTPAuthenticationException(result.message)
    }

    /**
     * This is the same check without throwing: every failure becomes false.
     */
    fun checkTOTPCodeAndConfirmDevice(code: String, authContext: JustAuthorizationContext): Boolean =
        checkCodeAndConfirmDevice(authContext.profileId, code) == TOTPCheckResult.OK

    /**
     * Returns false both when there is no device and when the device is still unconfirmed.
     */
    fun userHasConfirmedTOTPDevice(profileId: ProfileId): Boolean =
        totpDeviceRepository.findTOTPDeviceByProfileId(profileId)?.confirmed == true

    /**
     * With renew, or without an unconfirmed device, a new secret replaces the old one; otherwise
     * (for example after a wrong code) the pending secret is shown again.
     */
    fun getOrCreateNewDevice(user: JustUser, renew: Boolean): TOTPSecretDto {
        // takeIf drops the stored device when renew is set or the device is already confirmed, so
        // a confirmed device is replaced, never reshown.
        val pending = totpDeviceRepository.findTOTPDeviceByProfileId(user.profileId)?.takeIf { !renew && !it.confirmed }
        // A pending device without an encrypted secret also leads to a new device. The return
        // inside the elvis leaves early with the created dto.
        val secret = pending?.encryptedSecretNew?.let { decrypt(it) } ?: return createDevice(user.profileId, user.username)
        // The decrypted pending secret gets a freshly generated QR code labelled with the
        // username.
        return toDto(secret, user.username)
    }

    fun deleteTOTPDevice(profileId: ProfileId, authContext: JustAuthorizationContext) {
        // The access check runs before the delete, so if it throws, nothing is deleted.
        checkAccess(profileId, authContext)
        totpDeviceRepository.deleteTOTPDeviceByProfileId(profileId)
    }

    fun findConfirmedTOTPDevice(profileId: ProfileId, authContext: JustAuthorizationContext): List<TOTPDeviceDto> {
        checkAccess(profileId, authContext)
        // The list holds at most one entry. It is empty when there is no device or the device is
        // unconfirmed.
        return listOfNotNull(
            totpDeviceRepository.findTOTPDeviceByProfileId(profileId)
                ?.takeIf { it.confirmed }
                ?.let { TOTPDeviceDto(it.id, it.createdAt) }
        )
    }

    /**
     * A new unconfirmed device for the profile of the current authentication.
     */
    fun createNewDevice(): TOTPSecretDto? {
        // A JWT authentication yields the profile id from its principal. Any other authentication
        // must hold a JustUser principal. With no authentication or another principal type, the
        // method returns null.
        val profileId = when (val auth = SecurityContextHolder.getContext().authentication) {
            is JwtAuthenticationToken -> ProfileId.fromString(auth.principal)
            else -> (auth?.principal as? JustUser)?.profileId ?: return null
        }
        // The profile id also serves as the QR label, since no username is at hand here.
        return createDevice(profileId, profileId.toString())
    }

    private fun createDevice(profileId: ProfileId, label: String): TOTPSecretDto {
        // Each call makes a fresh secret. The plain text goes only into the returned dto, while
        // the repository gets the encrypted form.
        val secret = DefaultSecretGenerator().generate()
        // One device per profile, since the repository looks it up with singleOrNull.
        totpDeviceRepository.deleteTOTPDeviceByProfileId(profileId)
        totpDeviceRepository.upsertDevice(
            TOTPDevice(profileId = profileId, encryptedSecretNew = migrationService.encryptCurrentSecret(secret))
        )
        return toDto(secret, label)
    }

    private fun checkCodeAndConfirmDevice(profileId: ProfileId, code: String?): TOTPCheckResult {
        // A null or blank code stops before any repository read.
        if (code.isNullOrBlank()) return TOTPCheckResult.MISSING_CODE
        val device = totpDeviceRepository.findTOTPDeviceByProfileId(profileId)
        val encryptedSecret = device?.encryptedSecretNew ?: return TOTPCheckResult.NO_DEVICE_REGISTERED
        // Surrounding whitespace is trimmed first, so " 123456 " is checked as "123456".
        if (!codeVerifier.isValidCode(decrypt(encryptedSecret), code.trim())) return TOTPCheckResult.WRONG_CODE
        // Only the first valid code confirms the device. Later valid codes leave it unchanged.
        if (!device.confirmed) totpDeviceRepository.setTOTPDeviceConfirmed(device.id)
        return TOTPCheckResult.OK
    }

    /**
     * The profile itself, a super admin, or whoever may manage the profile.
     */
    private fun checkAccess(profileId: ProfileId, authContext: JustAuthorizationContext) {
        // checkManage is reached only when the caller targets another profile and is not a super
        // admin. It gets the profile id as both arguments.
        if (profileId != authContext.profileId && !authContext.isSuperAdmin()) authContext.checkManage(profileId, profileId)
    }

    /**
     * Reverses the storing: hex text to bytes, decrypt, then the bytes back to UTF-8 text.
     */
    private fun decrypt(encryptedSecret: String): String =
        Utf8.decode(migrationService.encryptor.decrypt(Hex.decode(encryptedSecret)))

    private fun toDto(secret: String, label: String): TOTPSecretDto {
        // The QR payload carries the label, the secret and ISSUER. The PNG becomes a data URI
        // returned beside the plain secret.
        val qrData = QrData.Builder().label(label).secret(secret).issuer(ISSUER).build()
        return TOTPSecretDto(secret, Utils.getDataUriForImage(qrGenerator.generate(qrData), qrGenerator.imageMimeType))
    }

    companion object {
        /**
         * The issuer name written into every generated QR code.
         */
        const val ISSUER = "just"
    }
}
