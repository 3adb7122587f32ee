/*
 * Turns an issuer URI into OpenID Connect endpoint metadata by fetching the issuer's discovery
 * document. resolve passes the input through normalizeIssuerUri and then parseUri, appends the
 * well-known path, and issues a GET through a RestClient with 5-second timeouts. The required
 * endpoints are then checked. Each failure stage is reported as a ResolveIssuerResponse with its
 * own IdentityProviderErrorCode. Calls share only the configured client.
 */
package de.braretix.authorization.sso

import de.braretix.authorization.sso.model.IdentityProviderErrorCode
import de.braretix.authorization.sso.model.ResolveIssuerResponse
import de.braretix.authorization.sso.model.ResolvedIssuerMetadata
import java.net.URI
import java.time.Duration
import org.springframework.boot.http.client.ClientHttpRequestFactoryBuilder
import org.springframework.boot.http.client.HttpClientSettings
import org.springframework.http.HttpHeaders
import org.springframework.http.client.ClientHttpRequestFactory
import org.springframework.stereotype.Service
import org.springframework.web.client.RestClient

@Service
class IssuerConfigurationResolver(
    restClientBuilder: RestClient.Builder,
) {

    companion object {
        const val WELL_KNOWN_PATH = "/.well-known/openid-configuration"

        fun normalizeIssuerUri(value: String?): String? {
            val trimmed = value?.trim()
            if (trimmed.isNullOrBlank()) {
                return null
            }

            val withoutTrailingSlash = trimmed.trimEnd('/')
            if (!withoutTrailingSlash.endsWith(WELL_KNOWN_PATH, ignoreCase = true)) {
                // Input without the suffix is returned trimmed but with its trailing slashes kept.
                return trimmed
            }

            val base = withoutTrailingSlash.dropLast(WELL_KNOWN_PATH.length)
            // Input that was only the suffix leaves an empty base, which maps to null.
            return base.ifBlank { null }
        }
    }

    /**
     * detect() picks whichever supported HTTP client library is available, and both timeouts are
     * applied to it.
     */
    private val settings = HttpClientSettings.defaults()
        .withReadTimeout(Duration.ofSeconds(5))
        .withConnectTimeout(Duration.ofSeconds(5))
    private val requestFactory: ClientHttpRequestFactory =
        ClientHttpRequestFactoryBuilder.detect().build(settings)
    private val restClient: RestClient = restClientBuilder.requestFactory(requestFactory).build()

    fun resolve(issuerUriInput: String): ResolveIssuerResponse {
        // orEmpty maps null to "", so one blank check rejects null, blank and suffix-only input.
        val issuerUri = normalizeIssuerUri(issuerUriInput).orEmpty()
        if (issuerUri.isBlank()) {
            return invalidIssuerResponse(issuerUriInput)
        }

        val parsedIssuerUri = parseUri(issuerUri)
            ?: return invalidIssuerResponse(issuerUri)

        val wellKnownUri = buildWellKnownUri(parsedIssuerUri).toString()
        val wellKnownUriEntity = URI.create(wellKnownUri)
        val wellKnownCheck = performRequest(wellKnownUriEntity)
        val openIdConfig = wellKnownCheck.openIdConfig
        // An exception, a non-2xx status and a missing body all share one error code; reachable
        // and statusCode tell the caller which case occurred.
        if (!wellKnownCheck.reachable || !wellKnownCheck.successful || openIdConfig == null) {
            return ResolveIssuerResponse(
                issuerUri = issuerUri,
                wellKnownUri = wellKnownUri,
                reachable = wellKnownCheck.reachable,
                statusCode = wellKnownCheck.statusCode,
                metadata = null,
                errorCode = IdentityProviderErrorCode.WELL_KNOWN_REQUEST_FAILED,
                errorMessage = "OpenID configuration could not be loaded from the issuer.",
            )
        }

        // Only the authorization, token and JWKS endpoints are required. A missing issuer or
        // userinfo endpoint becomes "" in the metadata below.
        val requiredFieldsPresent = openIdConfig.authorizationEndpoint?.trim()?.isNotBlank() == true
                && openIdConfig.tokenEndpoint?.trim()?.isNotBlank() == true
                && openIdConfig.jwksUri?.trim()?.isNotBlank() == true
        if (!requiredFieldsPresent) {
            return ResolveIssuerResponse(
                issuerUri = issuerUri,
                wellKnownUri = wellKnownUri,
                reachable = true,
                statusCode = wellKnownCheck.statusCode,
                metadata = null,
                errorCode = IdentityProviderErrorCode.WELL_KNOWN_MISSING_REQUIRED_FIELDS,
                errorMessage = "OpenID configuration does not contain all required fields.",
            )
        }

        // endSessionEndpoint is the only field that stays null when missing or blank; the others
        // fall back to "".
        return ResolveIssuerResponse(
            issuerUri = issuerUri,
            wellKnownUri = wellKnownUri,
            reachable = true,
            statusCode = wellKnownCheck.statusCode,
            metadata = ResolvedIssuerMetadata(
                issuerUri = openIdConfig.issuer?.trim().orEmpty(),
                authorizationUri = openIdConfig.authorizationEndpoint?.trim().orEmpty(),
                tokenUri = openIdConfig.tokenEndpoint?.trim().orEmpty(),
                userInfoUri = openIdConfig.userInfoEndpoint?.trim().orEmpty(),
                jwkSetUri = openIdConfig.jwksUri?.trim().orEmpty(),
                endSessionEndpoint = openIdConfig.endSessionEndpoint?.trim()?.ifBlank { null },
            ),
            errorCode = null,
            errorMessage = null,
        )
    }

    /**
     * Echoes the trimmed raw input, with an empty wellKnownUri, because no discovery URL was
     * built.
     */
    private fun invalidIssuerResponse(issuerUri: String?): ResolveIssuerResponse {
        return ResolveIssuerResponse(
            issuerUri = issuerUri?.trim().orEmpty(),
            wellKnownUri = "",
            reachable = false,
            statusCode = null,
            metadata = null,
            errorCode = IdentityProviderErrorCode.INVALID_ISSUER_URI,
            errorMessage = "Issuer URI is invalid.",
        )
    }

    private fun parseUri(value: String): URI? {
        val parsed = runCatching { URI(value) }.getOrNull() ?: return null
        if ((parsed.scheme != "http" && parsed.scheme != "https") || parsed.host.isNullOrBlank()) {
            return null
        }

        return parsed
    }

    private fun buildWellKnownUri(issuerUri: URI): URI {
        val normalized = issuerUri
            .toString()
            .trimEnd('/') + WELL_KNOWN_PATH
        return URI.create(normalized)
    }

    private fun performRequest(uri: URI): HttpRequestResult {
        // Connection errors, timeouts and body conversion failures are caught here. All of them
        // yield reachable=false with no status code.
        return runCatching {
            restClient.get()
                .uri(uri.toString())
                .header(HttpHeaders.ACCEPT, "application/json, text/plain, */*")
                .exchange { _, response ->
                    if (!response.statusCode.is2xxSuccessful) {
                        // On a non-2xx status the body is not read, and the status is still
                        // reported.
                        return@exchange HttpRequestResult(
                            reachable = true,
                            successful = false,
                            statusCode = response.statusCode.value(),
                            openIdConfig = null,
                        )
                    }

                    // Only 2xx responses reach this point. A missing or empty body leaves
                    // openIdConfig null, which resolve treats as a failed request.
                    HttpRequestResult(
                        reachable = true,
                        successful = response.statusCode.is2xxSuccessful,
                        statusCode = response.statusCode.value(),
                        openIdConfig = response.bodyTo(OpenIdConfigurationPayload::class.java),
                    )
                }
        }.getOrElse {
            HttpRequestResult(
                reachable = false,
                successful = false,
                statusCode = null,
                openIdConfig = null,
            )
        }
    }
}
