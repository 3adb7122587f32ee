/*
 * Reports an issuer's well-known URI and reachability, plus optional HTTP status, metadata and
 * error details.
 */
package de.braretix.authorization.sso.model

data class ResolveIssuerResponse(
  val issuerUri: String,
  val wellKnownUri: String,
  val reachable: Boolean,
  val statusCode: Int?,
  val metadata: ResolvedIssuerMetadata?,
  val errorCode: IdentityProviderErrorCode?,
  val errorMessage: String?
)
