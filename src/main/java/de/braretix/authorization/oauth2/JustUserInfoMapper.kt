/*
 * Builds the OIDC UserInfo response for an authorization by turning the stored user into standard
 * claims. The apply method first works out the tenant from the access token or from the registered
 * client. Without a tenant it answers with the subject alone. Otherwise it loads the user by
 * principal name within that tenant, always adds the subject and the profile id, and adds profile
 * or email claims only when those scopes were granted.
 */
package de.braretix.authorization.oauth2

import de.braretix.authorization.id.ProfileId
import de.braretix.authorization.id.TenantId
import de.braretix.authorization.oauth2.client.tenantId
import de.braretix.authorization.tenant.TenantService
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.security.oauth2.core.oidc.OidcIdToken
import org.springframework.security.oauth2.core.oidc.OidcUserInfo
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository
import org.springframework.security.oauth2.server.authorization.oidc.authentication.OidcUserInfoAuthenticationContext
import org.springframework.stereotype.Component
import java.util.function.Function

@Component
class JustUserInfoMapper(
    private val userDetailService: JustUserDetailService,
    private val registeredClientRepository: RegisteredClientRepository,
    private val tenantService: TenantService,
) : Function<OidcUserInfoAuthenticationContext, OidcUserInfo> {
    companion object {
        val LOG: Logger = LoggerFactory.getLogger(JustUserInfoMapper::class.java)
    }

    override fun apply(context: OidcUserInfoAuthenticationContext): OidcUserInfo {
        val authorization = context.authorization
        val tenantId = tenantId(context)
        // With no tenant the user cannot be looked up, so the response carries only the subject
        // and no user data.
        if (tenantId == null) {
            LOG.warn("No tenantId found for authorization '${authorization.id}', returning minimal user info")
            return OidcUserInfo(mapOf("sub" to subject(authorization)))
        }
        val user = userDetailService.loadUserByUsernameAndTenant(authorization.principalName, tenantId)
        val scopes = scopes(context)
        // The subject and profile id go in whatever the scopes are; every other claim depends on a
        // scope.
        val claims = mutableMapOf<String, Any>(
            "sub" to subject(authorization),
            ProfileId.jsonKey to user.profileId.toTypedString(),
        )
        if (scopes.contains("profile")) {
            putIfNotNull(claims, "name", user.fullName)
            putIfNotNull(claims, "given_name", user.givenName)
            putIfNotNull(claims, "family_name", user.familyName)
            putIfNotNull(claims, "preferred_username", user.username)
            // The stored picture value is passed through the tenant service so the claim reads as
            // an absolute URL.
            putIfNotNull(claims, "picture", tenantService.makeAbsoluteForCurrentTenant(user.picture))
            putIfNotNull(claims, "locale", user.locale)
            // The claim is a number of seconds since the epoch, not an Instant; a missing
            // timestamp leaves the claim out.
            putIfNotNull(claims, "updated_at", user.updatedAt?.epochSecond)
            putIfNotNull(
                claims,
                "profile",
                tenantService.makeAbsoluteForCurrentTenant("/just/people/profile/${user.profileId.value}")
            )
        }
        if (scopes.contains("email")) {
            putIfNotNull(claims, "email", user.email)
        }
        return OidcUserInfo(claims)
    }

    private fun scopes(context: OidcUserInfoAuthenticationContext): Set<String> {
        val scopes = context.accessToken.scopes
        // Fall back to the authorized scopes when the access token carries none
        return if (scopes.isEmpty()) context.authorization.authorizedScopes else scopes
    }

    private fun tenantId(context: OidcUserInfoAuthenticationContext): TenantId? {
        val accessToken = context.authorization.accessToken
        // A tenant claim on the access token wins over the client's tenant.
        val tenantFromToken = accessToken?.claims?.get(TenantId.jsonKey)?.toString()
        if (tenantFromToken != null) {
            return TenantId.fromString(tenantFromToken)
        }
        // Returns null when the client is unknown or has no tenant.
        return registeredClientRepository.findById(context.authorization.registeredClientId)
            ?.tenantId()
    }

    /**
     * The subject comes from the ID token, then the access token, then the principal name, so it
     * matches what earlier tokens issued where possible.
     */
    private fun subject(authorization: OAuth2Authorization): String {
        val idClaims = authorization.getToken(OidcIdToken::class.java)?.claims
        val subjectFromIdToken = idClaims?.get("sub")
        if (subjectFromIdToken != null) {
            return subjectFromIdToken.toString()
        }
        val accessClaims = authorization.accessToken?.claims
        val subjectFromAccessToken = accessClaims?.get("sub")
        if (subjectFromAccessToken != null) {
            return subjectFromAccessToken.toString()
        }
        return authorization.principalName
    }

    /**
     * Skips null values, because the claims map cannot hold them, so an unknown field drops its
     * claim instead of sending null.
     */
    private fun putIfNotNull(claims: MutableMap<String, Any>, claim: String, value: Any?) {
        if (value != null) {
            claims.put(claim, value)
        }
    }
}
