package de.braretix.authorization.sso

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The fields read from an issuer's /.well-known/openid-configuration (read by the RestClient's Jackson 3,
 * which keeps the com.fasterxml.jackson.annotation annotations). Every field may be absent.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class OpenIdConfigurationPayload(
    @JsonProperty("issuer") val issuer: String? = null,
    @JsonProperty("authorization_endpoint") val authorizationEndpoint: String? = null,
    @JsonProperty("token_endpoint") val tokenEndpoint: String? = null,
    @JsonProperty("userinfo_endpoint") val userInfoEndpoint: String? = null,
    @JsonProperty("jwks_uri") val jwksUri: String? = null,
    @JsonProperty("end_session_endpoint") val endSessionEndpoint: String? = null,
)
