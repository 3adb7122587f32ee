package de.braretix.authorization.sso.model

import de.braretix.authorization.sso.ClientTarget

/**
 * Request to create an identity provider; clientSecretExpiresAt is in epoch seconds.
 */
data class CreateIdentityProviderRequest(
    val idpName: String? = null,
    val clientId: String? = null,
    val clientSecret: String? = null,
    val userNameAttribute: String? = null,
    val scope: String? = null,
    val issuerUri: String? = null,
    val authorizationUri: String? = null,
    val tokenUri: String? = null,
    val userInfoUri: String? = null,
    val jwkSetUri: String? = null,
    val endSessionEndpoint: String? = null,
    val targets: Set<ClientTarget> = emptySet(),
    val enabled: Boolean = true,
    val clientSecretExpiresAt: Long? = null,
)
