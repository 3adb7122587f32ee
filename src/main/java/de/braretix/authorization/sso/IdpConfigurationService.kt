/*
 * Manages OAuth2 identity provider registrations per tenant: it serves lookups for the login flow,
 * the admin create, update, delete and default operations, expiry notifications, and saves from a
 * protobuf registration message. On the admin path, request values are normalized first: fields
 * are trimmed, blank optional fields become null, scopes are parsed and the issuer is normalized.
 * The merged configuration is then validated, saved through the repository and read back.
 * Tenant-scoped changes first pass findOwnedConfiguration, so a missing registration and a
 * registration of another tenant both end as not found. The repository is the only shared state.
 */
package de.braretix.authorization.sso

import de.braretix.authorization.connector.JustCommonConfig
import de.braretix.authorization.connector.NotificationConnector
import de.braretix.authorization.id.TenantId
import de.braretix.authorization.sso.model.CreateIdentityProviderRequest
import de.braretix.authorization.sso.model.IdentityProviderConfig
import de.braretix.authorization.sso.model.IdentityProviderConfigurationException
import de.braretix.authorization.sso.model.IdentityProviderErrorCode
import de.braretix.authorization.sso.model.ResolveIssuerResponse
import de.braretix.authorization.sso.model.UpdateIdentityProviderRequest
import de.braretix.authorization.tenant.TenantService

import java.time.Instant
import java.util.UUID

import org.slf4j.LoggerFactory
import org.springframework.http.HttpStatus
import org.springframework.security.oauth2.client.registration.ClientRegistration
import org.springframework.security.oauth2.core.AuthorizationGrantType
import org.springframework.stereotype.Service

/**
 * Stored unexpanded in every configuration; the placeholders are the ones Spring Security fills
 * per request when it builds the redirect URI for a registration.
 */
const val REDIRECT_URI_TEMPLATE = "{baseScheme}://{baseHost}{basePort}/auth/login/oauth2/code/{registrationId}"

@Service
class IdpConfigurationService(
    val idpConfigurationRepository: IdpConfigurationRepository,
    val tenantService: TenantService,
    val config: JustCommonConfig,
    private val issuerConfigurationResolver: IssuerConfigurationResolver,
    private val notificationConnector: NotificationConnector,
) {

    fun find(clientRegistrationId: String): ClientRegistration? =
        idpConfigurationRepository.findByRegistrationId(clientRegistrationId)

    fun findConfiguration(clientRegistrationId: String): IdentityProviderConfig? =
        idpConfigurationRepository.findConfigurationByRegistrationId(clientRegistrationId)

    /**
     * With subdomains enabled, only this tenant's active clients are searched, so a null tenant
     * yields no default. Otherwise all tenants' active clients are searched and the first default
     * in repository order wins. Mobile requests look for MOBILE_SOCIAL, all others for DESKTOP.
     */
    fun getDefaultIdp(tenantId: TenantId?, isMobile: Boolean): ClientRegistration? =
        (if (config.subdomainsEnabled) findByTenantId(tenantId) else findAll())
            .firstOrNull {
                it.defaultProvider() &&
                    it.targets().contains(if (isMobile) ClientTarget.MOBILE_SOCIAL else ClientTarget.DESKTOP)
            }

    fun findAll(): List<ClientRegistration> = idpConfigurationRepository.findAllActiveClients()

    /**
     * A null tenant gives an empty list here, not all clients.
     */
    fun findByTenantId(tenantId: TenantId?): List<ClientRegistration> =
        tenantId?.let { idpConfigurationRepository.findActiveClientsByTenantId(it) } ?: emptyList()

    /**
     * Unlike getDefaultIdp, a null tenant here falls back to every active client whatever the
     * subdomain setting.
     */
    fun findByTenantAndTarget(tenantId: TenantId?, target: ClientTarget): List<ClientRegistration> =
        (if (tenantId != null) findByTenantId(tenantId) else findAll())
            .filter { it.targets().contains(target) }

    /**
     * Sorted by idpName so admin listings have a stable order.
     */
    fun findConfigurationsByTenantId(tenantId: TenantId): List<IdentityProviderConfig> =
        idpConfigurationRepository.findConfigurationsByTenantId(tenantId)
            .sortedBy { it.idpName }

    /**
     * The repository query decides which configurations count as expiring; one notification is
     * sent per returned row.
     */
    fun checkIdpConfigurationExpiry() {
        for (expiring in idpConfigurationRepository.findExpiringConfigurations()) {
            notificationConnector.idpClientSecretAboutToExpire(
                expiring.tenantId,
                expiring.idpName,
                expiring.expiresAt,
            )
        }
    }

    /**
     * Builds the concrete form of REDIRECT_URI_TEMPLATE for display, e.g. target URL T and id
     * "abc" give "T/auth/login/oauth2/code/abc".
     */
    fun createDisplayRedirectUri(id: String): String {
        val targetUrl = tenantService.buildDefaultTargetUrl()
        return "$targetUrl/auth/login/oauth2/code/$id"
    }

    fun createConfiguration(
        tenantId: TenantId,
        request: CreateIdentityProviderRequest,
    ): IdentityProviderConfig {
        val id = UUID.randomUUID().toString()
        // Missing required fields become empty strings so validation can name them, and blank
        // optional fields become null. The grant type is fixed to authorization code, and a new
        // configuration is never the default. The expiry is given in epoch seconds.
        val config = IdentityProviderConfig(
            id = id,
            tenantId = tenantId,
            clientId = request.clientId.orEmpty().trim(),
            clientSecret = request.clientSecret.orEmpty().trim().ifBlank { null },
            idpName = request.idpName.orEmpty().trim(),
            userNameAttribute = request.userNameAttribute.orEmpty().trim(),
            authorizationGrantType = AuthorizationGrantType.AUTHORIZATION_CODE.value,
            scope = parseScopes(request.scope),
            issuerUri = request.issuerUri?.let { IssuerConfigurationResolver.normalizeIssuerUri(it) },
            authorizationUri = request.authorizationUri.orEmpty().trim(),
            tokenUri = request.tokenUri.orEmpty().trim(),
            userInfoUri = request.userInfoUri.orEmpty().trim().ifBlank { null },
            jwkSetUri = request.jwkSetUri.orEmpty().trim().ifBlank { null },
            redirectUri = REDIRECT_URI_TEMPLATE,
            endSessionEndpoint = request.endSessionEndpoint.orEmpty().trim().ifBlank { null },
            targets = request.targets,
            defaultProvider = false,
            enabled = request.enabled,
            clientSecretExpiresAt = request.clientSecretExpiresAt?.let { Instant.ofEpochSecond(it) },
        )
        // Validation runs before the save, so invalid input persists nothing.
        validateForPersistence(config)
        idpConfigurationRepository.save(config)
        // The configuration is read back to return it as stored; a missing row throws
        // IllegalStateException.
        return checkNotNull(findConfiguration(config.id))
    }

    /**
     * Skips validateForPersistence and the ownership check; callers must pass a complete
     * configuration.
     */
    internal fun save(config: IdentityProviderConfig): IdentityProviderConfig {
        idpConfigurationRepository.save(config)
        return checkNotNull(findConfiguration(config.id))
    }

    /**
     * Saves a registration from the admin's Kafka message. With an issuer its discovery document is
     * read; in automatic mode the endpoints come only from it. Unusable input throws
     * IllegalArgumentException.
     */
    fun save(registration: de.braretix.generated.proto.ClientRegistration) {
        val issuerUri = IssuerConfigurationResolver.normalizeIssuerUri(registration.issuerUri)
        // When normalization yields null, no discovery runs and discovered stays null.
        val discovered = issuerUri?.let { uri ->
            val resolved = issuerConfigurationResolver.resolve(uri)
            // A failed discovery throws IllegalArgumentException carrying the resolver's error
            // code and message.
            requireNotNull(resolved.metadata) { "${resolved.errorCode}: ${resolved.errorMessage}" }
        }
        // In automatic mode without an issuer, the endpoints become empty or null because
        // discovered is null. The end-session endpoint comes only from discovery, in either mode.
        val automatic = registration.automaticMode
        val config = IdentityProviderConfig(
            id = registration.registrationId,
            tenantId = TenantId.fromString(registration.tenantId),
            clientId = registration.clientId,
            clientSecret = registration.clientSecret.ifBlank { null },
            clientSecretExpiresAt = null,
            idpName = registration.clientName,
            userNameAttribute = registration.userNameAttribute,
            authorizationGrantType = registration.authorizationGrantType,
            scope = parseScopes(registration.scope),
            issuerUri = issuerUri,
            authorizationUri = (if (automatic) discovered?.authorizationUri else registration.authorizationUri).orEmpty(),
            tokenUri = (if (automatic) discovered?.tokenUri else registration.tokenUri).orEmpty(),
            userInfoUri = (if (automatic) discovered?.userInfoUri else registration.userInfoUri)?.ifBlank { null },
            jwkSetUri = (if (automatic) discovered?.jwkSetUri else registration.jwkSetUri)?.ifBlank { null },
            redirectUri = REDIRECT_URI_TEMPLATE,
            endSessionEndpoint = discovered?.endSessionEndpoint,
            // An unknown target (e.g. UNRECOGNIZED) throws IllegalArgumentException.
            targets = registration.targetsList.map { ClientTarget.valueOf(it.name) }.toSet(),
            defaultProvider = registration.defaultProvider,
            enabled = true,
        )
        // Instead of validateForPersistence, this checks that the configuration converts to a
        // ClientRegistration. Such registrations are always enabled and have no secret expiry.
        requireNotNull(config.toClientRegistration()) { "Invalid client registration ${config.id}" }
        idpConfigurationRepository.save(config)
        LOG.info("successfully saved: {} - {} - {}", config.id, config.issuerUri, config.idpName)
    }

    fun updateConfiguration(
        tenantId: TenantId,
        clientRegistrationId: String,
        request: UpdateIdentityProviderRequest,
    ): IdentityProviderConfig {
        val existing = findOwnedConfiguration(tenantId, clientRegistrationId)
        // Patch semantics: a null field keeps the existing value. For the secret, null keeps it,
        // blank clears it, and anything else is trimmed, e.g. " s " becomes "s". The expiry can be
        // replaced but never cleared. Disabling (enabled=false) also drops the default flag; this
        // method never sets that flag.
        val updated = existing.copy(
            clientId = request.clientId?.trim() ?: existing.clientId,
            clientSecret = request.clientSecret?.let { secret ->
                secret.takeIf { it.isNotBlank() }?.trim()
            } ?: run {
                if (request.clientSecret == null) existing.clientSecret else null
            },
            clientSecretExpiresAt = request.clientSecretExpiresAt?.let { Instant.ofEpochSecond(it) }
                ?: existing.clientSecretExpiresAt,
            idpName = request.idpName?.trim() ?: existing.idpName,
            userNameAttribute = request.userNameAttribute?.trim() ?: existing.userNameAttribute,
            scope = request.scope?.let { parseScopes(it) } ?: existing.scope,
            issuerUri = request.issuerUri?.let { IssuerConfigurationResolver.normalizeIssuerUri(it) }
                ?: existing.issuerUri,
            authorizationUri = request.authorizationUri?.trim() ?: existing.authorizationUri,
            tokenUri = request.tokenUri?.trim() ?: existing.tokenUri,
            userInfoUri = updateOptional(request.userInfoUri, existing.userInfoUri),
            jwkSetUri = updateOptional(request.jwkSetUri, existing.jwkSetUri),
            endSessionEndpoint = updateOptional(request.endSessionEndpoint, existing.endSessionEndpoint),
            targets = request.targets ?: existing.targets,
            defaultProvider = existing.defaultProvider && request.enabled != false,
            enabled = request.enabled ?: existing.enabled,
        )
        // Validation runs on the merged result, so a patch that sets clientId to "  " trims it to
        // empty and fails.
        validateForPersistence(updated)
        idpConfigurationRepository.save(updated)
        return checkNotNull(findConfiguration(updated.id))
    }

    fun setAsDefaultProvider(
        tenantId: TenantId,
        clientRegistrationId: String,
    ): List<IdentityProviderConfig> {
        val config = findOwnedConfiguration(tenantId, clientRegistrationId)
        // The stored enabled flag is checked; enabling and defaulting need two calls.
        if (!config.enabled) {
            throw IdentityProviderConfigurationException(
                HttpStatus.BAD_REQUEST,
                IdentityProviderErrorCode.INVALID_IDENTITY_PROVIDER_CONFIGURATION,
                "Disabled identity providers cannot be set as default.",
            )
        }
        // The full sorted tenant list is returned so callers see the flag change on every
        // provider.
        idpConfigurationRepository.setDefaultProvider(tenantId, clientRegistrationId)
        return findConfigurationsByTenantId(tenantId)
    }

    fun clearDefaultProvider(tenantId: TenantId): List<IdentityProviderConfig> {
        idpConfigurationRepository.clearDefaultProvider(tenantId)
        return findConfigurationsByTenantId(tenantId)
    }

    fun deleteConfiguration(tenantId: TenantId, clientRegistrationId: String) {
        // The result is discarded; this call only throws not found for missing or foreign
        // registrations.
        findOwnedConfiguration(tenantId, clientRegistrationId)
        idpConfigurationRepository.delete(clientRegistrationId)
    }

    fun resolveFromIssuer(issuerUri: String): ResolveIssuerResponse =
        issuerConfigurationResolver.resolve(issuerUri)

    /**
     * Deletes without the tenant ownership check done by deleteConfiguration.
     */
    fun delete(clientRegistrationId: String) {
        idpConfigurationRepository.delete(clientRegistrationId)
    }

    /**
     * All missing fields are collected so one error names every field, e.g. "Missing required
     * fields: clientId, jwkSetUri". jwkSetUri is required here although the model allows null,
     * while userInfoUri and endSessionEndpoint stay optional.
     */
    private fun validateForPersistence(config: IdentityProviderConfig) {
        val missingFields = buildList {
            if (config.idpName.isBlank()) add("idpName")
            if (config.clientId.isBlank()) add("clientId")
            if (config.userNameAttribute.isBlank()) add("userNameAttribute")
            if (config.authorizationUri.isBlank()) add("authorizationUri")
            if (config.tokenUri.isBlank()) add("tokenUri")
            if (config.jwkSetUri.isNullOrBlank()) add("jwkSetUri")
            if (config.targets.isEmpty()) add("targets")
        }
        if (missingFields.isNotEmpty()) {
            throw IdentityProviderConfigurationException(
                HttpStatus.BAD_REQUEST,
                IdentityProviderErrorCode.INVALID_IDENTITY_PROVIDER_CONFIGURATION,
                "Missing required fields: ${missingFields.joinToString(", ")}",
            )
        }
    }

    private fun findOwnedConfiguration(
        tenantId: TenantId,
        clientRegistrationId: String,
    ): IdentityProviderConfig {
        val config = findConfiguration(clientRegistrationId)
            ?: throw IdentityProviderConfigurationException(
                HttpStatus.NOT_FOUND,
                IdentityProviderErrorCode.IDENTITY_PROVIDER_NOT_FOUND,
                "Identity provider $clientRegistrationId was not found.",
            )
        if (config.tenantId != tenantId) {
            // Another tenant's registration ID is reported as not found.
            throw IdentityProviderConfigurationException(
                HttpStatus.NOT_FOUND,
                IdentityProviderErrorCode.IDENTITY_PROVIDER_NOT_FOUND,
                "Identity provider $clientRegistrationId was not found.",
            )
        }
        return config
    }

    /**
     * Null keeps the existing value, blank clears it, and other values are trimmed, e.g. (" x ",
     * "y") gives "x" and ("", "y") gives null.
     */
    private fun updateOptional(requestValue: String?, existingValue: String?): String? =
        when {
            requestValue == null -> existingValue
            else -> requestValue.trim().ifBlank { null }
        }

    /**
     * Splits on commas and spaces, e.g. "openid, profile  email" gives {openid, profile, email}.
     * Empty pieces are dropped, duplicates collapse and first-seen order is kept. Null gives an
     * empty set.
     */
    private fun parseScopes(scopeValue: String?): Set<String> =
        if (scopeValue == null) {
            emptySet()
        } else {
            scopeValue.split(',', ' ')
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .toSet()
        }

    companion object {
        /**
         * Used only for the save confirmation of protobuf registrations.
         */
        private val LOG = LoggerFactory.getLogger(IdpConfigurationService::class.java)
    }
}
