/*
 * Runs the API token service's SCIM token expiry check once a day.
 */
package de.braretix.authorization.oauth2

import de.braretix.authorization.oauth2.client.ApiTokenService
import org.springframework.scheduling.annotation.Scheduled

class ScimTokenExpiryScheduler(private val apiTokenService: ApiTokenService) {

    /**
     * Six-field Spring cron: fires daily at 10:00:00 in server-local time.
     */
    @Scheduled(cron = "0 0 10 * * *")
    fun checkScimTokenExpiry() {
        apiTokenService.checkScimTokenExpiry()
    }
}
