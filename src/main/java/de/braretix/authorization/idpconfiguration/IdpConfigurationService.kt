/*
 * Turns protobuf client registrations into Spring Security ClientRegistrations and stores them
 * through IdpConfigurationRepository, and passes lookups and deletes straight through to it. When
 * an issuer URI is given, conversion starts from issuer discovery. In manual mode the explicit
 * endpoints override the discovered ones. Tenant, targets and default flag are then put into the
 * provider configuration metadata under the companion's keys, the same keys the repository reads
 * and writes. getDefaultIdp scopes its search by tenant only when subdomains are enabled.
 */
package de.braretix.authorization.idpconfiguration

import com.google.common.collect.Maps
import de.braretix.authorization.connector.JustCommonConfig
import de.braretix.authorization.id.TenantId
import de.braretix.authorization.tenant.TenantService
import org.slf4j.LoggerFactory
import org.springframework.security.oauth2.client.registration.ClientRegistration
import org.springframework.security.oauth2.client.registration.ClientRegistrations
import org.springframework.security.oauth2.core.AuthorizationGrantType
import org.springframework.util.StringUtils

// Older version of sso/IdpConfigurationService; no @Service, so its bean name does not clash.
class IdpConfigurationService(
    val idpConfigurationRepository: IdpConfigurationRepository,
    val tenantService: TenantService,
    val config: JustCommonConfig,
) {

    fun find(clientRegistrationId: String) = idpConfigurationRepository.findByRegistrationId(clientRegistrationId)

    /**
     * Returns the first registration whose default flag is true. With subdomains enabled, a null
     * tenant leads to an empty list and therefore to null.
     */
    fun getDefaultIdp(tenantId: TenantId?): ClientRegistration? {
        return if (config.subdomainsEnabled) {
            this.findByTenantId(tenantId).find { it.providerDetails.configurationMetadata[DEFAULT_PROVIDER_METADATA_KEY] as Boolean }
        } else {
            this.findAll().find { it.providerDetails.configurationMetadata[DEFAULT_PROVIDER_METADATA_KEY] as Boolean }
        }
    }

    fun findAll(): List<ClientRegistration> = idpConfigurationRepository.findAll()

    /**
     * A null tenant yields no registrations instead of a query.
     */
    fun findByTenantId(tenantId: TenantId?): List<ClientRegistration> {
        if (tenantId == null) {
            return emptyList()
        }
        return idpConfigurationRepository.findByTenantId(tenantId)
    }

    fun delete(clientRegistrationId: String) {
        idpConfigurationRepository.delete(clientRegistrationId)
    }

    /**
     * The log line is written only after the repository call returns without throwing.
     */
    fun save(protobufClient: de.braretix.generated.proto.ClientRegistration) {
        idpConfigurationRepository.save(convertProtobufClientToOAuth2Client(protobufClient))
        LOG.info("successfully saved: {} - {} - {}",
            protobufClient.registrationId,
            protobufClient.issuerUri,
            protobufClient.clientName
        )
    }

    private fun convertProtobufClientToOAuth2Client(protobufClient: de.braretix.generated.proto.ClientRegistration): ClientRegistration {
        val builder = getBuilder(protobufClient)

        builder.registrationId(protobufClient.registrationId)
            .clientName(protobufClient.clientName)
            .clientId(protobufClient.clientId)
            .clientSecret(protobufClient.clientSecret)
            .issuerUri(protobufClient.issuerUri)
            .redirectUri("{baseScheme}://{baseHost}:{basePort}/auth/login/oauth2/code/{registrationId}")
            .scope(protobufClient.getScope())
            .userNameAttributeName(protobufClient.userNameAttribute)
            .authorizationGrantType(AuthorizationGrantType(protobufClient.authorizationGrantType))

        // In automatic mode the endpoints come only from issuer discovery, so without an issuer
        // URI they stay unset.
        if(!protobufClient.automaticMode) {
            builder.authorizationUri(protobufClient.authorizationUri)
                .tokenUri(protobufClient.tokenUri)
                .userInfoUri(protobufClient.userInfoUri)
                .jwkSetUri(protobufClient.jwkSetUri)
        }
        var client = builder.build()

        // save Tenant
        val setConfigValues: MutableMap<String, Any> =
            Maps.newHashMap(client.providerDetails.configurationMetadata)
        setConfigValues[TenantId.jsonKey] = protobufClient.tenantId
        // ClientTarget.from throws on an unknown target, and the save is aborted before anything
        // is written.
        setConfigValues[CLIENT_TARGET_METADATA_KEY] = protobufClient.targetsList.map { target ->  ClientTarget.from(target) }.toSet()
        setConfigValues[DEFAULT_PROVIDER_METADATA_KEY] = protobufClient.defaultProvider
        client = ClientRegistration
            .withClientRegistration(client)
            .providerConfigurationMetadata(setConfigValues)
            .build()
        return client
    }

    /**
     * fromIssuerLocation makes HTTP requests to the issuer's discovery endpoint when save runs; a
     * blank or missing issuer URI skips discovery and starts from an empty builder.
     */
    private fun getBuilder(clientRegistration: de.braretix.generated.proto.ClientRegistration): ClientRegistration.Builder =
        if (StringUtils.hasText(clientRegistration.issuerUri)) {
            ClientRegistrations.fromIssuerLocation(clientRegistration.issuerUri)
        } else {
            ClientRegistration.withRegistrationId(clientRegistration.registrationId)
        }

    companion object {
        /**
         * Metadata keys shared with the repository's column mapping; renaming one makes stored
         * rows and in-memory registrations disagree.
         */
        const val CLIENT_TARGET_METADATA_KEY = "targets"
        const val DEFAULT_PROVIDER_METADATA_KEY = "defaultProvider"
        private val LOG = LoggerFactory.getLogger(IdpConfigurationService::class.java)
    }
}

/**
 * Expects the metadata entry to be a TenantId, as the repository's mapper stores it; the cast
 * throws when the entry is null or holds another type.
 */
fun ClientRegistration.tenantId(): TenantId = providerDetails.configurationMetadata[TenantId.jsonKey] as TenantId
