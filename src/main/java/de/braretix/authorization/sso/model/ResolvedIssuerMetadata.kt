/*
 * Holds the endpoint URIs resolved for one issuer; the user-info and end-session endpoints may be
 * null.
 */
package de.braretix.authorization.sso.model

data class ResolvedIssuerMetadata(
    val issuerUri: String,
    val authorizationUri: String,
    val tokenUri: String,
    val userInfoUri: String?,
    val jwkSetUri: String,
    val endSessionEndpoint: String?
)
