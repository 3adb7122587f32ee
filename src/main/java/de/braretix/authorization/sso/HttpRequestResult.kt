package de.braretix.authorization.sso

/**
 * Visible only in this file. statusCode and openIdConfig may be null.
 */
private data class HttpRequestResult(
        val reachable: Boolean,
        val successful: Boolean,
        val statusCode: Int?,
        val openIdConfig: OpenIdConfigurationPayload?) {

}
