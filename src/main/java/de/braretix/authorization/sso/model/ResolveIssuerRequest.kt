/*
 * Carries the single issuer URI that an issuer resolution starts from.
 */
package de.braretix.authorization.sso.model

data class ResolveIssuerRequest(
  val issuerUri: String
)
