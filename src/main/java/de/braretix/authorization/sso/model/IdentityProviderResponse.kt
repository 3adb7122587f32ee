/*
 * Holds one identity provider's settings as an immutable value: client credentials, redirect and
 * endpoint URIs, its ClientTarget set and enabled/default flags.
 */
package de.braretix.authorization.sso.model

import de.braretix.authorization.sso.ClientTarget

/**
 * Only clientSecretExpiresAt has a default, null, so callers may leave it out when constructing.
 */
data class IdentityProviderResponse(
    val id: String,
    val idpName: String,
    val clientId: String,
    val clientSecret: String?,
    val redirectUri: String,
    val userNameAttribute: String,
    val scope: String?,
    val issuerUri: String?,
    val authorizationUri: String,
    val tokenUri: String,
    val userInfoUri: String?,
    val jwkSetUri: String?,
    val targets: Set<ClientTarget>,
    val defaultProvider: Boolean,
    val enabled: Boolean,
    val endSessionEndpoint: String?,
    val clientSecretExpiresAt: Long? = null,
)
