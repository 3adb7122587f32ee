/*
 * Persists Spring Security OAuth2 client registrations in the IdpConfigurations table with Exposed
 * and rebuilds them from rows, so the class can serve as a ClientRegistrationRepository and be
 * iterated. save flattens a registration into one row: scopes and targets become comma-delimited
 * strings, and tenant, targets, default flag and end-session endpoint come from the provider
 * configuration metadata. toClientRegistration reverses this and puts those four values back into
 * a fresh metadata map. Every lookup goes through that one mapper, so findByRegistrationId,
 * findByTenantId, findAll and iteration return registrations of the same shape.
 */
package de.braretix.authorization.idpconfiguration

import de.braretix.authorization.id.TenantId
import de.braretix.authorization.sso.IdpConfigurations
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.upsert
import org.springframework.security.oauth2.client.registration.ClientRegistration
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository
import org.springframework.security.oauth2.core.AuthorizationGrantType
import org.springframework.transaction.annotation.Transactional
import org.springframework.util.StringUtils

/**
 * Every public method runs inside a Spring-managed transaction.
 */
// Older version of sso/IdpConfigurationRepository; no @Repository, so its bean name does not clash.
@Transactional
class IdpConfigurationRepository :
        ClientRegistrationRepository,
        Iterable<ClientRegistration> {

    /**
     * singleOrNull gives null both when no row matches and when more than one does.
     */
    override fun findByRegistrationId(registrationId: String): ClientRegistration? =
        IdpConfigurations.selectAll()
            .where { IdpConfigurations.registrationId eq registrationId }
            .singleOrNull()
            ?.let { toClientRegistration(it) }

    fun save(client: ClientRegistration) {
        // Writes every column on each call, inserting a new row or updating an existing one.
        IdpConfigurations.upsert {
            it[registrationId] = client.registrationId
            // The tenant metadata entry must be a String that TenantId.fromString can parse; the
            // cast throws if the entry is missing or of another type.
            it[tenantId] = TenantId.fromString(client.providerDetails.configurationMetadata[TenantId.jsonKey] as String).value
            it[clientId] = client.clientId
            it[clientName] = client.clientName
            it[clientSecret] = client.clientSecret
            it[usernameAttribute] =
                client.providerDetails.userInfoEndpoint.userNameAttributeName
            it[authorizationGrantType] = client.authorizationGrantType.value
            // A scope set {openid, email} is stored as "openid,email" and split back into a set
            // when the row is read.
            it[scopes] = StringUtils.collectionToCommaDelimitedString(client.scopes)
            it[issuerUri] = client.providerDetails.issuerUri
            it[authorizationUri] = client.providerDetails.authorizationUri
            it[tokenUri] = client.providerDetails.tokenUri
            it[userInfoUri] = client.providerDetails.userInfoEndpoint.uri
            it[redirectUri] = client.redirectUri
            it[jwkSetUri] = client.providerDetails.jwkSetUri
            // Each target is written through its toString, so {DESKTOP, MOBILE_SOCIAL} becomes
            // "DESKTOP,MOBILE_SOCIAL"; when the row is read back, the metadata holds these names
            // as Strings, not as ClientTarget values.
            it[targets] =
                StringUtils.collectionToCommaDelimitedString(client.providerDetails.configurationMetadata[IdpConfigurationService.CLIENT_TARGET_METADATA_KEY] as Collection<*>)
            // A registration without the default flag is stored as not default.
            it[defaultProvider] =
                client.providerDetails.configurationMetadata.getOrDefault(
                    IdpConfigurationService.DEFAULT_PROVIDER_METADATA_KEY,
                    false
                ) as Boolean
            // The nullable cast stores null when the metadata has no end-session endpoint.
            it[endSessionEndpoint] = client.providerDetails.configurationMetadata["end_session_endpoint"] as String?
        }
    }

    fun delete(clientRegistrationId: String) {
        IdpConfigurations.deleteWhere { IdpConfigurations.registrationId eq clientRegistrationId }
    }

    fun findByTenantId(tenantId: TenantId): List<ClientRegistration> =
        IdpConfigurations.selectAll()
            .where(IdpConfigurations.tenantId eq tenantId.value)
            .map { toClientRegistration(it) }

    fun findAll(): List<ClientRegistration> =
        IdpConfigurations.selectAll().map { toClientRegistration(it) }

    /**
     * Only the four metadata entries kept as columns come back; any other provider metadata
     * present at save time is not restored. The tenant entry is a TenantId, or null when the
     * column is null.
     */
    private fun toClientRegistration(row: ResultRow): ClientRegistration {
        val metadata = HashMap<String, Any?>()
        metadata[TenantId.jsonKey] = row[IdpConfigurations.tenantId]?.let { TenantId.fromValue(it) }
        metadata[IdpConfigurationService.CLIENT_TARGET_METADATA_KEY] = StringUtils.commaDelimitedListToSet(row[IdpConfigurations.targets])
        metadata[IdpConfigurationService.DEFAULT_PROVIDER_METADATA_KEY] = row[IdpConfigurations.defaultProvider]
        metadata["end_session_endpoint"] = row[IdpConfigurations.endSessionEndpoint]
        return ClientRegistration.withRegistrationId(row[IdpConfigurations.registrationId])
            .clientId(row[IdpConfigurations.clientId])
            .clientSecret(row[IdpConfigurations.clientSecret])
            .clientName(row[IdpConfigurations.clientName])
            .tokenUri(row[IdpConfigurations.tokenUri])
            .issuerUri(row[IdpConfigurations.issuerUri])
            .authorizationUri(row[IdpConfigurations.authorizationUri])
            .userInfoUri(row[IdpConfigurations.userInfoUri])
            .userNameAttributeName(row[IdpConfigurations.usernameAttribute])
            .jwkSetUri(row[IdpConfigurations.jwkSetUri])
            .scope(StringUtils.commaDelimitedListToSet(row[IdpConfigurations.scopes]))
            .authorizationGrantType(AuthorizationGrantType(row[IdpConfigurations.authorizationGrantType]))
            .providerConfigurationMetadata(metadata)
            .redirectUri(row[IdpConfigurations.redirectUri])
            .build()
    }

    /**
     * Loads every row into a list first, so the iterator works on a snapshot rather than on an
     * open result set.
     */
    override fun iterator(): Iterator<ClientRegistration> =
        IdpConfigurations.selectAll().map { toClientRegistration(it) }.iterator()

}
