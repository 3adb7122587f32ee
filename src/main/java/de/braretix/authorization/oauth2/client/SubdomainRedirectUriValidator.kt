/*
 * Checks the redirect_uri of an authorization code request as a consumer of the request context.
 * The requested URI must exactly equal a registered one in three cases: subdomains are disabled,
 * the client is bound to a tenant, or the host lies outside the system domain. Otherwise the host
 * must be the base domain or an existing tenant subdomain. Some registered URI on the own domain
 * must also share the requested scheme and path, so one registration covers every tenant
 * subdomain. Every rejection goes through throwRedirectUriError.
 */
package de.braretix.authorization.oauth2.client

import de.braretix.authorization.connector.JustCommonConfig
import de.braretix.authorization.tenant.TenantService

import java.net.URI
import java.util.function.Consumer

import org.springframework.beans.factory.annotation.Value
import org.springframework.security.core.Authentication
import org.springframework.security.oauth2.core.OAuth2Error
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2AuthorizationCodeRequestAuthenticationContext
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2AuthorizationCodeRequestAuthenticationException
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2AuthorizationCodeRequestAuthenticationToken
import org.springframework.stereotype.Component

@Component
class SubdomainRedirectUriValidator(
    @Value("\${just.common.system.domainprefix}")
    private val systemDomainPrefix: String,
    private val justCommonConfig: JustCommonConfig,
    private val tenantService: TenantService,
) : Consumer<OAuth2AuthorizationCodeRequestAuthenticationContext> {

    private val baseHost: String = URI.create(systemDomainPrefix).host

    override fun accept(context: OAuth2AuthorizationCodeRequestAuthenticationContext) {
        val authentication = context.getAuthentication<OAuth2AuthorizationCodeRequestAuthenticationToken>()
        val registeredClient = context.registeredClient
        // A request without redirect_uri is not checked here at all.
        val requestedRedirectUri = authentication.redirectUri ?: return

        if (!justCommonConfig.subdomainsEnabled) {
            validateExactMatch(requestedRedirectUri, registeredClient.redirectUris, authentication)
            return
        }

        // A malformed URI becomes an OAuth error rather than an IllegalArgumentException. Because
        // throwRedirectUriError returns Nothing, the result is typed as URI.
        val requestedUri = runCatching { URI.create(requestedRedirectUri) }.getOrElse { throwRedirectUriError(authentication) }
        val requestedHost = requestedUri.host

        // The host is null for URIs without an authority part, such as opaque ones, and these fall
        // back to exact matching.
        if (registeredClient.tenantId() != null || requestedHost == null || !isOwnDomain(requestedHost)) {
            // Tenant-bound client or external URI — use standard exact match
            validateExactMatch(requestedRedirectUri, registeredClient.redirectUris, authentication)
            return
        }

        // Validate the subdomain exists (or is the base domain)
        val subdomain = extractSubdomain(requestedHost)
        // The base domain needs no lookup. For example, acme.example.com yields acme, which must
        // exist as a tenant subdomain.
        val subdomainValid = subdomain == null || tenantService.existsBySubdomain(subdomain)

        if (!subdomainValid) {
            throwRedirectUriError(authentication)
        }

        // Client without tenant — check if any registered URI matches scheme + path on an own-domain host
        val pathAndSchemeMatch = registeredClient.redirectUris.any { registeredUri ->
            val registered = URI.create(registeredUri)
            val registeredHost = registered.host
            registeredHost != null
                && isOwnDomain(registeredHost)
                && registered.scheme == requestedUri.scheme
                && registered.path == requestedUri.path
        }

        if (!pathAndSchemeMatch) {
            throwRedirectUriError(authentication)
        }
    }

    /**
     * The leading dot keeps a host like badexample.com from counting as own domain.
     */
    private fun isOwnDomain(host: String): Boolean =
        host == baseHost || host.endsWith(".$baseHost")

    /**
     * Only the base suffix is stripped, so a.b.example.com yields a.b and that whole string is
     * looked up.
     */
    private fun extractSubdomain(host: String): String? =
        if (host == baseHost) null else host.removeSuffix(".$baseHost")

    private fun validateExactMatch(
        requestedRedirectUri: String,
        registeredRedirectUris: Set<String>,
        authentication: OAuth2AuthorizationCodeRequestAuthenticationToken,
    ) {
        // This is a plain string comparison with no normalisation, so a trailing slash or a change
        // in case makes the URIs differ.
        if (requestedRedirectUri !in registeredRedirectUris) {
            throwRedirectUriError(authentication)
        }
    }

    private fun throwRedirectUriError(
        authentication: OAuth2AuthorizationCodeRequestAuthenticationToken,
    ): Nothing {
        val error = OAuth2Error(
            "invalid_request",
            "OAuth 2.0 Parameter: redirect_uri",
            "https://datatracker.ietf.org/doc/html/rfc6749#section-4.1.2.1",
        )
        // Without a redirect URI in the carried request, the endpoint answers 400 itself instead of
        // sending the error to the rejected redirect URI.
        throw OAuth2AuthorizationCodeRequestAuthenticationException(
            error,
            OAuth2AuthorizationCodeRequestAuthenticationToken(
                authentication.authorizationUri, authentication.clientId, authentication.principal as Authentication,
                null, authentication.state, authentication.scopes, authentication.additionalParameters,
            ),
        )
    }
}
