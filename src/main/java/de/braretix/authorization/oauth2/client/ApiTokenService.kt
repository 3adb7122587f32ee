/*
 * Issues and manages long-lived opaque bearer tokens for one tenant and one set of scopes, backed
 * by Spring Authorization Server. Each tenant and scope set maps to exactly one registered client,
 * whose client id is derived from the sorted scope names and the tenant id. Generating a token
 * reuses or creates that client, deletes its earlier authorizations, saves a new authorization
 * with tenant metadata and reads the token back through the repository. Deleting removes the
 * client's authorizations and then its client row, and the expiry check hands every tenant's SCIM
 * token to the notification connector.
 */
package de.braretix.authorization.oauth2.client

import de.braretix.authorization.config.JustAuthorizationContext
import de.braretix.authorization.config.JustOauthClients
import de.braretix.authorization.connector.NotificationConnector
import de.braretix.authorization.id.TenantId
import de.braretix.authorization.oauth2.client.oauth2Authorization.Oauth2AuthorizationRepository
import de.braretix.authorization.oauth2.client.oauth2Authorization.TenantScimApiTokenDto
import de.braretix.authorization.token.ApiToken
import de.braretix.authorization.token.Scope

import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.UUID

import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.springframework.security.crypto.keygen.Base64StringKeyGenerator
import org.springframework.security.crypto.keygen.StringKeyGenerator
import org.springframework.security.oauth2.core.AuthorizationGrantType
import org.springframework.security.oauth2.core.OAuth2AccessToken
import org.springframework.security.oauth2.core.endpoint.OAuth2ParameterNames
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository
import org.springframework.security.oauth2.server.authorization.settings.ClientSettings
import org.springframework.security.oauth2.server.authorization.settings.OAuth2TokenFormat
import org.springframework.security.oauth2.server.authorization.settings.TokenSettings
import org.springframework.security.oauth2.server.authorization.token.OAuth2TokenClaimsSet
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import org.springframework.util.CollectionUtils
import org.springframework.util.StringUtils

@Transactional
@Service
class ApiTokenService(
    val clientRepository: RegisteredClientRepository,
    val oauth2AuthorizationService: OAuth2AuthorizationService,
    val justOauthClients: JustOauthClients,
    val oauth2AuthorizationRepository: Oauth2AuthorizationRepository,
    private val notificationConnector: NotificationConnector,
) {
    companion object {
        /**
         * Used as the access token time to live for clients created by getOrCreateClientForScope,
         * so their tokens last 365 days whatever the year length.
         */
        private const val ONE_YEAR_IN_DAYS = 365L
        /**
         * Number of random bytes per token; 48 bytes encode to 64 URL-safe Base64 characters
         * without padding.
         */
        private const val ACCESS_TOKEN_KEY_LENGTH = 48
    }

    private val accessTokenGenerator: StringKeyGenerator =
        Base64StringKeyGenerator(Base64.getUrlEncoder().withoutPadding(), ACCESS_TOKEN_KEY_LENGTH)

    fun deleteApiTokensForScope(
        authContext: JustAuthorizationContext,
        scope: Set<Scope>
    ) {
        // The client id includes this tenant id, so the lookup only finds the client of the
        // caller's own tenant.
        val tenantId = authContext.checkTenantManager()
        val clientId = getClientIdForScope(tenantId, scope)
        // If no client exists for this tenant and scope set, nothing is deleted.
        clientRepository.findByClientId(clientId)?.let { client ->
            oauth2AuthorizationRepository.deleteByClientId(client)
            RegisteredClients.deleteWhere {
                // client.id holds the UUID string given by RegisteredClient.withId when the client
                // was created; UUID.fromString throws if it is not in UUID form.
                RegisteredClients.id.eq(UUID.fromString(client.id))
            }
        }
    }

    fun generateApiTokenForScope(
        authContext: JustAuthorizationContext,
        scope: Set<Scope>
    ): ApiToken {
        val tenantId = authContext.checkTenantManager()
        val client = getOrCreateClientForScope(authContext, scope)
        // Dropping the client's existing authorizations means a new token replaces the previous
        // one for the same tenant and scope set.
        oauth2AuthorizationRepository.deleteByClientId(client)
        // generate the API token
        val scopes = scope.map { it.value }.toSet()
        val issuedAt = Instant.now()
        // For clients created here the time to live is 365 days, so a token issued now expires
        // exactly 365 days later.
        val expiresAt = issuedAt.plus(client.tokenSettings.accessTokenTimeToLive)
        val claimsBuilder = OAuth2TokenClaimsSet.builder()
        claimsBuilder.issuer(justOauthClients.systemDomainPrefix)
        claimsBuilder.subject(client.clientId)
            .audience(listOf(client.clientId))
            .issuedAt(issuedAt)
            .expiresAt(expiresAt)
            .notBefore(issuedAt)
            .id(UUID.randomUUID().toString())
        // The scope claim is only set when at least one scope was given.
        if (!CollectionUtils.isEmpty(scopes)) {
            claimsBuilder.claim(OAuth2ParameterNames.SCOPE, scopes)
        }
        val accessTokenClaimsSet = claimsBuilder.build()
        // The bearer value is a random key from accessTokenGenerator, not an encoded claims set;
        // its issue and expiry instants are taken from the built claims.
        val accessToken = OAuth2AccessToken(
            OAuth2AccessToken.TokenType.BEARER,
            accessTokenGenerator.generateKey(),
            accessTokenClaimsSet.issuedAt,
            accessTokenClaimsSet.expiresAt,
            scopes,
        )

        val authorization = OAuth2Authorization.withRegisteredClient(client)
            .token(accessToken) { metadata: MutableMap<String, Any> ->
                val claims = mutableMapOf<String, Any>()
                // These claims are kept as token metadata: the typed tenant id, the client id as
                // username and the scopes comma-joined, so scopes a and b become "a,b".
                claims[TenantId.jsonKey] = tenantId.toTypedString()
                claims["username"] = client.clientId
                claims[OAuth2ParameterNames.SCOPE] = StringUtils.collectionToCommaDelimitedString(scopes)
                metadata[OAuth2Authorization.Token.CLAIMS_METADATA_NAME] = claims.toMap()
            }
            .authorizedScopes(scopes)
            .authorizationGrantType(AuthorizationGrantType.CLIENT_CREDENTIALS)
            .principalName(client.clientId)
            .build()
        oauth2AuthorizationService.save(authorization)

        // The result is read back through the repository and not built from the saved
        // authorization; if it cannot be found, an IllegalStateException is thrown.
        return this.getCurrentApiToken(authContext, scope)
            ?: throw IllegalStateException("Generated API token could not be retrieved for scope $scope")
    }


    fun getCurrentApiToken(authContext: JustAuthorizationContext, scope: Set<Scope>): ApiToken? {
        val tenantId = authContext.checkTenantManager()
        val clientId = getClientIdForScope(tenantId, scope)
        // Returns null when no client exists yet for this tenant and scope set.
        val client = clientRepository.findByClientId(clientId) ?: return null
        return oauth2AuthorizationRepository.findApiToken(UUID.fromString(client.id), tenantId.value)
    }

    fun checkScimTokenExpiry() {
        // No expiry filter is applied here; each token the repository returns triggers one
        // notification with its expiry instant.
        oauth2AuthorizationRepository.getScimTokensOfAllTenants().forEach { tokenInfo: TenantScimApiTokenDto ->
            notificationConnector.scimTokenAboutToExpire(tokenInfo.tenantId, tokenInfo.token.expiresAt)
        }
    }


    fun getOrCreateClientForScope(
        authContext: JustAuthorizationContext,
        scope: Set<Scope>
    ): RegisteredClient {
        val tenantId = authContext.checkTenantManager()
        val clientId = getClientIdForScope(tenantId, scope)
        // An existing client is reused. The assert only runs when JVM assertions are enabled.
        clientRepository.findByClientId(clientId)?.let {
            // the stored client must belong to the current tenant
            assert(it.tenantId() == tenantId)
            return it
        }

        // New clients carry the tenant id in their settings and need neither PKCE nor consent;
        // with the client credentials grant they hold reference-format tokens.
        val clientSettings = ClientSettings.builder()
            .tenantId(tenantId)
            .requireProofKey(false)
            .requireAuthorizationConsent(false)
            .build()
        val tokenSettings = TokenSettings.builder()
            .accessTokenFormat(OAuth2TokenFormat.REFERENCE)
            .accessTokenTimeToLive(Duration.ofDays(ONE_YEAR_IN_DAYS))
            .build()
        val scopes = scope.map { it.value }.toSet()
        val newClient = RegisteredClient.withId(UUID.randomUUID().toString())
            .clientId(clientId)
            .clientSettings(clientSettings)
            .tokenSettings(tokenSettings)
            .scopes { it.addAll(scopes) }
            .authorizationGrantType(AuthorizationGrantType.CLIENT_CREDENTIALS)
            .build()
        clientRepository.save(newClient)
        return newClient

    }

    /**
     * Sorting makes the id independent of set order: scopes whose toString values are "b" and "a"
     * give "a_b", then "a_b_" plus the tenant id. An empty set yields "_" followed by the tenant
     * id.
     */
    private fun getClientIdForScope(tenantId: TenantId, scope: Set<Scope>): String {
        val identifier = scope.map { it.toString() }
            .sorted()
            .joinToString(separator = "_")
        return "${identifier}_$tenantId"
    }
}
