/*
 * For each pending login design, copies its icon file through the drive connector and stores the
 * returned document id.
 */
package de.braretix.authorization.logindesign.migration

import de.braretix.authorization.connector.DriveApiConnector
import de.braretix.authorization.id.PlatformId
import org.springframework.stereotype.Service

@Service
class LoginIconMigrationService(
    private val loginIconMigrationRepository: LoginIconMigrationRepository,
    private val driveApiConnector: DriveApiConnector
) {
    /**
     * Each repository call runs in its own transaction, so a failure mid-loop keeps earlier
     * updates and skips the rest.
     */
    fun migrate() {
        val itemsToMigrate = loginIconMigrationRepository.findItemsToMigrate()
        itemsToMigrate.forEach { item ->
            // Items without a tenant belong to the platform (id 0)
            val documentId = driveApiConnector.migrateStorageServerFile(item.loginIconUrl, item.tenantId ?: PlatformId.fromValue(0L))
            loginIconMigrationRepository.update(item.id, documentId)
        }
    }
}
