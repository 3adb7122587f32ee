/*
 * Stores Spring Authorization Server RegisteredClient objects in the RegisteredClients table
 * through Exposed and rebuilds them from result rows. Set-valued properties (authentication
 * methods, grant types, scopes, redirect URIs) are flattened to comma-joined strings on write and
 * split back into sets on read, while token and client settings map to one column each. The tenant
 * id and session lifetime live inside ClientSettings as custom settings, so both save and
 * toRegisteredClient go through the extension functions at the end of the file. The class-level
 * @Transactional wraps the repository's public calls in Spring transactions.
 */
package de.braretix.authorization.oauth2.client

import de.braretix.authorization.controller.PublicApiClientUpdateRequest
import de.braretix.authorization.id.TenantId
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update
import org.jetbrains.exposed.v1.jdbc.updateReturning
import org.jetbrains.exposed.v1.jdbc.upsert
import org.springframework.security.oauth2.core.AuthorizationGrantType
import org.springframework.security.oauth2.core.ClientAuthenticationMethod
import org.springframework.security.oauth2.jose.jws.SignatureAlgorithm
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient
import org.springframework.security.oauth2.server.authorization.settings.ClientSettings
import org.springframework.security.oauth2.server.authorization.settings.OAuth2TokenFormat
import org.springframework.security.oauth2.server.authorization.settings.TokenSettings
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional
import org.springframework.util.StringUtils
import java.time.Duration
import java.util.UUID

@Repository
@Transactional
class ExposedRegisteredClientRepository {

    /**
     * Inserts the row or overwrites the existing one with every column taken from the client; the
     * id must be a UUID string, otherwise UUID.fromString throws IllegalArgumentException before
     * any SQL runs.
     */
    fun save(registeredClient: RegisteredClient) {
        RegisteredClients.upsert {
            it[this.id] = UUID.fromString(registeredClient.id)
            it[clientId] = registeredClient.clientId
            it[clientName] = registeredClient.clientName
            it[clientSecret] = registeredClient.clientSecret

            // Each method is stored by its string value, e.g. basic and post auth become
            // "client_secret_basic,client_secret_post"; a value containing a comma would be split
            // into two entries when read back.
            it[authenticationMethods] =
                StringUtils.collectionToCommaDelimitedString(registeredClient.clientAuthenticationMethods.map { it.value })
            it[authorizationGrantTypes] = StringUtils.collectionToCommaDelimitedString(registeredClient.authorizationGrantTypes.map { it.value })
            it[scopes] = StringUtils.collectionToCommaDelimitedString(registeredClient.scopes)
            it[redirectUris] = StringUtils.collectionToCommaDelimitedString(registeredClient.redirectUris)
            it[postLogoutRedirectUris] = StringUtils.collectionToCommaDelimitedString(registeredClient.postLogoutRedirectUris)

            val tokenSettings = registeredClient.tokenSettings
            it[accessTokenFormat] = tokenSettings.accessTokenFormat.value
            it[accessTokenTimeToLive] = tokenSettings.accessTokenTimeToLive
            // The enum name (e.g. "RS256") is written so that SignatureAlgorithm.from can resolve
            // it again in toRegisteredClient.
            it[idTokenSignatureAlgorithm] = tokenSettings.idTokenSignatureAlgorithm.name
            it[deviceCodeTimeToLive] = tokenSettings.deviceCodeTimeToLive
            it[reuseRefreshTokens] = tokenSettings.isReuseRefreshTokens
            it[authorizationCodeTimeToLive] = tokenSettings.authorizationCodeTimeToLive
            it[x509CertificateBoundAccessTokens] = tokenSettings.isX509CertificateBoundAccessTokens
            it[refreshTokenTimeToLive] = tokenSettings.refreshTokenTimeToLive

            it[requireProofKey] = registeredClient.clientSettings.isRequireProofKey
            it[requireAuthorizationConsent] = registeredClient.clientSettings.isRequireAuthorizationConsent
            // The column receives the plain value, or NULL when the settings carry no tenant.
            it[tenantId] = registeredClient.tenantId()?.value
            it[sessionTimeToLive] = registeredClient.clientSettings.sessionTimeToLive()
        }
    }

    /**
     * A non-UUID id throws IllegalArgumentException rather than returning null.
     */
    fun findById(id: String): RegisteredClient? {
        return RegisteredClients.selectAll()
            .where(RegisteredClients.id eq UUID.fromString(id))
            .firstOrNull()
            ?.toRegisteredClient()
    }

    fun findByClientId(clientId: String): RegisteredClient? {
        return RegisteredClients
            .selectAll()
            .where(RegisteredClients.clientId eq clientId)
            .firstOrNull()
            ?.toRegisteredClient()
    }

    /**
     * Returns an empty list, not null, when the tenant has no clients.
     */
    fun findByTenantId(tenantId: TenantId): List<RegisteredClient>? {
        return RegisteredClients.selectAll()
            .where { RegisteredClients.tenantId eq tenantId.value }
            .map { it.toRegisteredClient() }
    }

    /**
     * Affects zero rows silently if the clientId is unknown; passing null clears the stored
     * secret.
     */
    fun updateClientSecret(clientId: String, newSecret: String?) {
        RegisteredClients.update(where = { RegisteredClients.clientId eq clientId }) {
            it[clientSecret] = newSecret
        }
    }

    /**
     * Only name, scopes, grant types and redirect URIs are rewritten; each entry is trimmed before
     * joining, and other columns keep their values. single() throws if no row matches the
     * clientId, so an unknown client fails instead of returning null.
     */
    fun updatePublicApiClient(clientId: String, clientData: PublicApiClientUpdateRequest): RegisteredClient {
        return RegisteredClients.updateReturning(
            returning = RegisteredClients.fields,
            where = {
                RegisteredClients.clientId eq clientId
            },
            body = {
                it[clientName] = clientData.clientName
                it[scopes] = clientData.scopes.joinToString(",") { it.value.trim() }
                it[authorizationGrantTypes] = clientData.authorizationGrantTypes.joinToString(",") { it.value.trim() }
                it[redirectUris] = clientData.redirectUris?.joinToString(",") { it.trim() }
            }
        ).single().toRegisteredClient()
    }

    /**
     * Reverses save: settings objects are rebuilt first, then the client builder splits each
     * comma-joined column back into a set.
     */
    private fun ResultRow.toRegisteredClient(): RegisteredClient {
        val tokenSettings: TokenSettings = TokenSettings.builder()
            .accessTokenFormat(OAuth2TokenFormat(get(RegisteredClients.accessTokenFormat)))
            .accessTokenTimeToLive(get(RegisteredClients.accessTokenTimeToLive))
            .refreshTokenTimeToLive(get(RegisteredClients.refreshTokenTimeToLive))
            .reuseRefreshTokens(get(RegisteredClients.reuseRefreshTokens))
            .authorizationCodeTimeToLive(get(RegisteredClients.authorizationCodeTimeToLive))
            .deviceCodeTimeToLive(get(RegisteredClients.deviceCodeTimeToLive))
            .idTokenSignatureAlgorithm(get(RegisteredClients.idTokenSignatureAlgorithm).let { requireNotNull(SignatureAlgorithm.from(it)) })
            .x509CertificateBoundAccessTokens(get(RegisteredClients.x509CertificateBoundAccessTokens))
            .build()
        // A NULL tenant or session column adds no key to the settings, because the builder
        // extensions below return the builder unchanged for null.
        val clientSettings: ClientSettings = ClientSettings.builder()
            .requireProofKey(get(RegisteredClients.requireProofKey))
            .requireAuthorizationConsent(get(RegisteredClients.requireAuthorizationConsent))
            .tenantId(get(RegisteredClients.tenantId)?.let(TenantId::fromValue))
            .sessionTimeToLive(get(RegisteredClients.sessionTimeToLive))
            .build()
        // The UUID primary key is turned back into the string id that save parses.
        return RegisteredClient.withId(get(RegisteredClients.id).toString())
            .clientId(get(RegisteredClients.clientId))
            .clientName(get(RegisteredClients.clientName))
            .clientAuthenticationMethods { clientAuthenticationMethods ->
                get(RegisteredClients.authenticationMethods).let { clientAuthenticationMethods.addAll(StringUtils.commaDelimitedListToSet(it).map(::ClientAuthenticationMethod)) }
            }
            .authorizationGrantTypes { authorizationGrantTypes ->
                get(RegisteredClients.authorizationGrantTypes).let { authorizationGrantTypes.addAll(StringUtils.commaDelimitedListToSet(it).map(::AuthorizationGrantType)) }
            }
            .scopes { scopes ->
                get(RegisteredClients.scopes).let { scopes.addAll(StringUtils.commaDelimitedListToSet(it)) }
            }
            .redirectUris { redirectUris ->
                get(RegisteredClients.redirectUris).let { redirectUris.addAll(StringUtils.commaDelimitedListToSet(it)) }
            }
            .postLogoutRedirectUris { postLogoutRedirectUris ->
                get(RegisteredClients.postLogoutRedirectUris).let { postLogoutRedirectUris.addAll(StringUtils.commaDelimitedListToSet(it)) }
            }
            .clientSettings(clientSettings)
            .tokenSettings(tokenSettings)
            .apply {
                // the client secret is optional and only set when stored
                get(RegisteredClients.clientSecret)?.let(this::clientSecret)
            }
            .build()
    }


}

/**
 * Settings-map key under which the session lifetime Duration is kept.
 */
private const val SESSION_TIME_TO_LIVE = "sessionTimeToLive"

/**
 * Reads the setting written by the builder extension below, which stores toTypedString() and is
 * parsed here with fromString; the database column instead holds .value and is parsed with
 * fromValue.
 */
fun RegisteredClient.tenantId(): TenantId? = this.clientSettings.getSetting<String>(TENANT_ID)?.let { TenantId.fromString(it) }

/**
 * With a null tenant the builder is returned untouched, so the TENANT_ID key stays absent rather
 * than mapped to null.
 */
fun ClientSettings.Builder.tenantId(tenantId: TenantId?): ClientSettings.Builder = tenantId?.let { setting(TENANT_ID, tenantId.toTypedString()) } ?: this

/**
 * A null duration likewise adds no key, leaving sessionTimeToLive() to return null.
 */
fun ClientSettings.Builder.sessionTimeToLive(sessionMaxTimeToLive: Duration?): ClientSettings.Builder =
    sessionMaxTimeToLive?.let { setting(SESSION_TIME_TO_LIVE, sessionMaxTimeToLive) } ?: this

/**
 * The type argument is inferred from the Duration? return type; the result is null when the key
 * was never set.
 */
fun ClientSettings.sessionTimeToLive(): Duration? = this.getSetting(SESSION_TIME_TO_LIVE)
