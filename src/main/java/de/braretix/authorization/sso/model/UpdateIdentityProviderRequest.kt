package de.braretix.authorization.sso.model

import de.braretix.authorization.sso.ClientTarget

/**
 * Request to update an identity provider
 */
data class UpdateIdentityProviderRequest(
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
  val targets: Set<ClientTarget>? = null,
  val enabled: Boolean? = null,
  val clientSecretExpiresAt: Long? = null,
)
