/*
 * Keeps identity provider configurations in the IdpConfigurations table through Exposed and gives
 * them to Spring Security as ClientRegistration objects. Every read turns a row into an
 * IdentityProviderConfig with the private row mapper. The lookups that return registrations then
 * call toClientRegistration and drop any config for which it yields null. save writes a whole
 * config, packing scopes and targets into delimited strings that the mapper splits again on read.
 * The default-provider and expiry methods work on the same table, and the class-level
 * @Transactional runs each public method in a Spring-managed transaction.
 */
package de.braretix.authorization.sso

import de.braretix.authorization.id.TenantId
import de.braretix.authorization.sso.model.IdentityProviderConfig
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.isNotNull
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update
import org.jetbrains.exposed.v1.jdbc.upsert
import org.springframework.security.oauth2.client.registration.ClientRegistration
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional
import org.springframework.util.StringUtils

@Repository
@Transactional
class IdpConfigurationRepository :
    ClientRegistrationRepository,
    Iterable<ClientRegistration> {
    /**
     * Returns null both when no row has this id and when the stored config cannot be turned into a
     * ClientRegistration.
     */
    override fun findByRegistrationId(registrationId: String): ClientRegistration? {
        val mapping = findConfigurationByRegistrationId(registrationId)
        return mapping?.toClientRegistration()
    }

    /**
     * Yields null when no row matches; it returns the config even if it is disabled.
     */
    fun findConfigurationByRegistrationId(registrationId: String): IdentityProviderConfig? =
        IdpConfigurations
            .selectAll()
            .where { IdpConfigurations.registrationId eq registrationId }
            .singleOrNull()
            ?.toIdentityProviderConfig()

    /**
     * Includes disabled configurations, unlike findActiveClientsByTenantId.
     */
    fun findConfigurationsByTenantId(tenantId: TenantId): List<IdentityProviderConfig> =
        IdpConfigurations
            .selectAll()
            .where { IdpConfigurations.tenantId eq tenantId.value }
            .map { it.toIdentityProviderConfig() }

    /**
     * An upsert sets every column, so saving over an existing row replaces all of its stored
     * fields with the values in config.
     */
    fun save(config: IdentityProviderConfig) {
        IdpConfigurations
            .upsert {
                // The config id is the registration id that findByRegistrationId and delete look
                // up.
                it[IdpConfigurations.registrationId] = config.id
                it[IdpConfigurations.tenantId] = config.tenantId.value
                it[IdpConfigurations.clientId] = config.clientId
                it[IdpConfigurations.clientName] = config.idpName
                it[IdpConfigurations.clientSecret] = config.clientSecret
                it[IdpConfigurations.clientSecretExpiresAt] = config.clientSecretExpiresAt
                it[IdpConfigurations.usernameAttribute] = config.userNameAttribute
                it[IdpConfigurations.authorizationGrantType] = config.authorizationGrantType
                // An empty scope set is stored as null, and {openid, email} is stored as
                // "openid,email". On read, parseScopes splits on both commas and spaces and trims
                // blanks, so "openid email" also comes back as {openid, email}.
                it[IdpConfigurations.scopes] =
                    config.scope.takeIf { scope -> scope.isNotEmpty() }?.joinToString(",")
                it[IdpConfigurations.issuerUri] = config.issuerUri
                it[IdpConfigurations.authorizationUri] = config.authorizationUri
                it[IdpConfigurations.tokenUri] = config.tokenUri
                it[IdpConfigurations.userInfoUri] = config.userInfoUri
                it[IdpConfigurations.redirectUri] = config.redirectUri
                it[IdpConfigurations.jwkSetUri] = config.jwkSetUri
                // Stores enum names, so {DESKTOP, MOBILE_SOCIAL} becomes "DESKTOP,MOBILE_SOCIAL".
                // The mapper reads them back with ClientTarget.valueOf, which throws on any name
                // that is not a constant.
                it[IdpConfigurations.targets] =
                    StringUtils.collectionToCommaDelimitedString(
                        config.targets.map { it.name }
                    )
                it[IdpConfigurations.defaultProvider] = config.defaultProvider
                it[IdpConfigurations.endSessionEndpoint] = config.endSessionEndpoint
                it[IdpConfigurations.enabled] = config.enabled
            }
    }

    fun setDefaultProvider(
        tenantId: TenantId,
        registrationId: String,
    ) {
        // Clearing the flag on every row of the tenant first leaves at most the one row set below
        // as default. Because both updates share one transaction, they commit or roll back
        // together.
        IdpConfigurations.update({ IdpConfigurations.tenantId eq tenantId.value }) {
            it[defaultProvider] = false
        }
        // The tenant condition means a registrationId from another tenant matches nothing, and
        // this tenant is left with no default at all.
        IdpConfigurations.update({
            IdpConfigurations.tenantId eq tenantId.value and
                (IdpConfigurations.registrationId eq registrationId)
        }) {
            it[defaultProvider] = true
        }
    }

    fun clearDefaultProvider(tenantId: TenantId) {
        IdpConfigurations.update({ IdpConfigurations.tenantId eq tenantId.value }) {
            it[defaultProvider] = false
        }
    }

    /**
     * Matches only on registration id, not on tenant, and does nothing when no row has that id.
     */
    fun delete(clientRegistrationId: String) {
        IdpConfigurations.deleteWhere { IdpConfigurations.registrationId eq clientRegistrationId }
    }

    /**
     * Reads only four columns and includes disabled configurations; whether a secret is actually
     * near expiry is left to the caller, which gets every dated row.
     */
    fun findExpiringConfigurations(): List<ExpiringIdpConfigurationDto> =
        IdpConfigurations
            .select(
                IdpConfigurations.registrationId,
                IdpConfigurations.tenantId,
                IdpConfigurations.clientName,
                IdpConfigurations.clientSecretExpiresAt,
            ).where {
                // Rows with no tenant or no expiry are filtered out here, so the error() calls
                // below only satisfy the non-null types of the DTO.
                IdpConfigurations.tenantId.isNotNull() and IdpConfigurations.clientSecretExpiresAt.isNotNull()
            }.map {
                ExpiringIdpConfigurationDto(
                    tenantId = TenantId.fromValue(it[IdpConfigurations.tenantId] ?: error("Tenant ID is missing")),
                    registrationId = it[IdpConfigurations.registrationId],
                    idpName = it[IdpConfigurations.clientName],
                    expiresAt =
                        it[IdpConfigurations.clientSecretExpiresAt]
                            ?: error("Client secret expiration is missing"),
                )
            }

    /**
     * The enabled and tenant filters run in SQL before any row is mapped, and configs that convert
     * to null are dropped.
     */
    fun findActiveClientsByTenantId(tenantId: TenantId): List<ClientRegistration> =
        IdpConfigurations
            .selectAll()
            .where(
                (IdpConfigurations.enabled eq true) and (IdpConfigurations.tenantId eq tenantId.value)
            ).map {
                it.toIdentityProviderConfig()
            }.mapNotNull { it.toClientRegistration() }

    /**
     * Covers every tenant; its result is also what the iterator walks.
     */
    fun findAllActiveClients(): List<ClientRegistration> =
        IdpConfigurations
            .selectAll()
            .where { IdpConfigurations.enabled eq true }
            .map { it.toIdentityProviderConfig() }
            .mapNotNull { it.toClientRegistration() }

    // --- Private mapping functions ---

    private fun ResultRow.toIdentityProviderConfig(): IdentityProviderConfig =
        IdentityProviderConfig(
            id = this[IdpConfigurations.registrationId],
            tenantId = TenantId.fromValue(requireNotNull(this[IdpConfigurations.tenantId])),
            clientId = this[IdpConfigurations.clientId],
            clientSecret = this[IdpConfigurations.clientSecret],
            clientSecretExpiresAt = this[IdpConfigurations.clientSecretExpiresAt],
            idpName = this[IdpConfigurations.clientName],
            userNameAttribute = this[IdpConfigurations.usernameAttribute],
            authorizationGrantType = this[IdpConfigurations.authorizationGrantType],
            scope = parseScopes(this[IdpConfigurations.scopes]),
            issuerUri = this[IdpConfigurations.issuerUri],
            authorizationUri = this[IdpConfigurations.authorizationUri],
            tokenUri = this[IdpConfigurations.tokenUri],
            userInfoUri = this[IdpConfigurations.userInfoUri],
            jwkSetUri = this[IdpConfigurations.jwkSetUri],
            redirectUri = this[IdpConfigurations.redirectUri],
            endSessionEndpoint = this[IdpConfigurations.endSessionEndpoint],
            targets =
                StringUtils
                    .commaDelimitedListToSet(this[IdpConfigurations.targets])
                    .map { ClientTarget.valueOf(it) }
                    .toSet(),
            defaultProvider = this[IdpConfigurations.defaultProvider],
            enabled = this[IdpConfigurations.enabled],
        )

    /**
     * Runs a fresh query on each call, so every for-loop over this repository sees the current
     * enabled rows instead of a cached list.
     */
    override fun iterator(): Iterator<ClientRegistration> = findAllActiveClients().iterator()

    // Helper function to parse scopes string to set
    private fun parseScopes(scopeValue: String?): Set<String> =
        scopeValue
            ?.split(',', ' ')
            ?.map { it.trim() }
            ?.filter { it.isNotBlank() }
            ?.toSet()
            ?: emptySet()
}
