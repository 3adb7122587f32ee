/*
 * Declares the operations for removing and counting stored OAuth tokens. They are grouped by
 * profile, by tenant, and by mobile or desktop client, plus a cleanup of expired tokens; every
 * count and delete method returns an Int.
 */
package de.braretix.authorization.oauth2.client

import de.braretix.authorization.id.LoginId
import de.braretix.authorization.id.ProfileId
import de.braretix.authorization.id.TenantId
import java.time.Duration
import java.util.UUID

interface OauthTokenService {
    fun deleteMobileTokensForProfile(profileId: ProfileId): Int
    fun countMobileTokensForProfile(profileId: ProfileId): Int
    fun deleteDesktopTokensForProfile(
        profileId: ProfileId,
        excludedLoginId: LoginId?
    ): Int
    fun countDesktopTokensForProfile(profileId: ProfileId): Int
    fun deleteMobileAndDesktopTokensForProfile(profileId: ProfileId): Int
    fun deleteTokensForTenant(tenantId: TenantId): Int
    fun deleteMobileTokensForTenant(tenantId: TenantId): Int
    fun deleteDesktopTokensForTenant(tenantId: TenantId): Int
    fun countTokensForProfileAndClients(
        profileId: ProfileId,
        registeredClientIds: Set<UUID>
    ): Int
    /**
     * Takes how long a token must already have been expired to qualify for deletion.
     */
    fun deleteExpiredTokens(expiredFor: Duration)
}
