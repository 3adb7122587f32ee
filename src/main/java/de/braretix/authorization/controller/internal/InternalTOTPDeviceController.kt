/*
 * Manages TOTP devices through internal endpoints: deleting and listing a profile's devices,
 * starting a new device setup and confirming it with a code. Each handler delegates to
 * TOTPAuthenticationService. Setup reads the caller's profile from the authorization context, and
 * delete and list take the profile id from the path along with the context.
 */
package de.braretix.authorization.controller.internal

import de.braretix.authorization.config.JustAuthorizationContext
import de.braretix.authorization.controller.TOTPDeviceDto
import de.braretix.authorization.controller.TOTPSecretDto
import de.braretix.authorization.id.ProfileId
import de.braretix.authorization.totp.TOTPAuthenticationService
import org.springframework.http.MediaType
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PutMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping(path = ["/internal/totp"], produces = [MediaType.APPLICATION_JSON_VALUE])
class InternalTOTPDeviceController(private val totpAuthService: TOTPAuthenticationService) {

    /**
     * The target profile comes from the path, and the caller's context is passed along with it to
     * the service.
     */
    @DeleteMapping("/{profileId}")
    fun deleteTOTPDevice(
        @PathVariable profileId: ProfileId,
        authContext: JustAuthorizationContext
    ) {
        totpAuthService.deleteTOTPDevice(profileId, authContext)
    }

    /**
     * Returns only the devices the service reports as confirmed for the profile, as a list that
     * may be empty.
     */
    @GetMapping("/{profileId}")
    fun getTOTPDevice(
        @PathVariable profileId: ProfileId,
        authContext: JustAuthorizationContext
    ): List<TOTPDeviceDto> {
        return totpAuthService.findConfirmedTOTPDevice(profileId, authContext)
    }

    /**
     * Setup is refused while the caller already has a confirmed device. In that case the method
     * returns null instead of creating a second secret.
     */
    @GetMapping("/setup")
    fun setupAndGetNewTOTPDevice(authContext: JustAuthorizationContext): TOTPSecretDto? {
        return if (!totpAuthService.userHasConfirmedTOTPDevice(authContext.profileId)) {
            totpAuthService.createNewDevice()
        } else null
    }

    /**
     * The code is taken from the URL path, and the Boolean result is the service's verdict on
     * whether it checked the code and confirmed the device.
     */
    @PutMapping("/setup/{code}")
    fun verifyNewTOTPDevice(
        @PathVariable code: String,
        authContext: JustAuthorizationContext
    ): Boolean {
        return totpAuthService.checkTOTPCodeAndConfirmDevice(code, authContext)
    }
}
