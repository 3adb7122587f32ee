/*
 * Hooks the legacy secret migration into Spring Boot startup: once the context is ready, run calls
 * migrateLegacySecrets a single time and discards the returned count.
 */
package de.braretix.authorization.totp

import org.springframework.boot.ApplicationArguments
import org.springframework.boot.ApplicationRunner
import org.springframework.stereotype.Component

@Component
class TOTPSecretStartupMigrationRunner(
    private val startupMigrationService: TOTPSecretStartupMigrationService
) : ApplicationRunner {

    override fun run(args: ApplicationArguments) {
        startupMigrationService.migrateLegacySecrets()
    }
}
