package de.braretix.authorization.sso

/**
 * statusCode and openIdConfig may be null.
 */
internal data class HttpRequestResult(
        val reachable: Boolean,
        val successful: Boolean,
        val statusCode: Int?,
        val openIdConfig: OpenIdConfigurationPayload?) {

}
