/*
 * Holds one identity provider's settings and turns them into a Spring ClientRegistration. The
 * registration's provider configuration metadata, built by buildClientMetadata, carries the
 * tenant, targets, default and enabled flags and end-session endpoint. The other fields map one to
 * one onto the registration builder. A caller gets null instead of an exception when the builder
 * rejects the values, so it must handle a missing registration.
 */
package de.braretix.authorization.sso.model

import de.braretix.authorization.id.TenantId
import de.braretix.authorization.sso.ClientTarget
import de.braretix.authorization.sso.buildClientMetadata
import java.time.Instant
import org.springframework.security.oauth2.client.registration.ClientRegistration
import org.springframework.security.oauth2.core.AuthorizationGrantType

/**
 * One stored identity provider configuration (a row of idp_configuration).
 */
data class IdentityProviderConfig(
    val id: String,
    val tenantId: TenantId,
    val clientId: String,
    val clientSecret: String?,
    val clientSecretExpiresAt: Instant?,
    val idpName: String,
    val userNameAttribute: String,
    val authorizationGrantType: String,
    val scope: Set<String>,
    val issuerUri: String?,
    val authorizationUri: String,
    val tokenUri: String,
    val userInfoUri: String?,
    val jwkSetUri: String?,
    val redirectUri: String,
    val endSessionEndpoint: String?,
    val targets: Set<ClientTarget>,
    val defaultProvider: Boolean,
    val enabled: Boolean,
) {
    /**
     * Returns null when Spring's builder refuses the configuration (e.g. a blank client id or endpoint).
     */
    fun toClientRegistration(): ClientRegistration? =
        try {
            // The config's id becomes the registration id. The grant type is wrapped from its
            // stored text.
            ClientRegistration.withRegistrationId(id)
                .clientId(clientId)
                .clientSecret(clientSecret)
                .clientName(idpName)
                .authorizationGrantType(AuthorizationGrantType(authorizationGrantType))
                .redirectUri(redirectUri)
                .scope(scope)
                .issuerUri(issuerUri)
                .authorizationUri(authorizationUri)
                .tokenUri(tokenUri)
                .userInfoUri(userInfoUri)
                .userNameAttributeName(userNameAttribute)
                .jwkSetUri(jwkSetUri)
                .providerConfigurationMetadata(
                    buildClientMetadata {
                        // The qualified this is needed because the builder lambda has its own
                        // receiver with properties of these names. A bare tenantId here would
                        // assign the receiver's value to itself.
                        tenantId = this@IdentityProviderConfig.tenantId
                        targets = this@IdentityProviderConfig.targets
                        defaultProvider = this@IdentityProviderConfig.defaultProvider
                        enabled = this@IdentityProviderConfig.enabled
                        endSessionEndpoint = this@IdentityProviderConfig.endSessionEndpoint
                    },
                ).build()
        } catch (e: IllegalArgumentException) {
            // Only IllegalArgumentException is turned into null. Any other exception from the
            // builder still propagates to the caller.
            null
        }
}
