/*
 * Checks an opaque bearer token against stored authorizations and turns a valid one into an
 * authenticated principal. The token is looked up as an access token and rejected if there is no
 * match, no access token, the token is inactive, or the session check fails. A valid token becomes
 * a claims map with subject, username, timestamps, scopes and tenant/profile/login identifiers,
 * plus authorities built from the resolved scopes. Every rejection goes through invalidToken,
 * which logs the reason and throws the same generic exception.
 */
package de.braretix.authorization.oauth2.client

import de.braretix.authorization.id.ProfileId
import de.braretix.authorization.id.TenantId
import de.braretix.authorization.token.LOGIN_ID
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.security.core.GrantedAuthority
import org.springframework.security.core.authority.SimpleGrantedAuthority
import org.springframework.security.oauth2.core.OAuth2AccessToken
import org.springframework.security.oauth2.core.OAuth2AuthenticatedPrincipal
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization
import org.springframework.security.oauth2.server.authorization.OAuth2TokenType
import org.springframework.security.oauth2.server.resource.introspection.BadOpaqueTokenException
import org.springframework.security.oauth2.server.resource.introspection.OAuth2IntrospectionAuthenticatedPrincipal
import org.springframework.security.oauth2.server.resource.introspection.OpaqueTokenIntrospector
import org.springframework.util.StringUtils

class DbOpaqueTokenIntrospector(
    private val authorizationService: Oauth2AuthorizationService,
) : OpaqueTokenIntrospector {

    override fun introspect(token: String): OAuth2AuthenticatedPrincipal {
        val authorization =
            authorizationService.findByToken(token, OAuth2TokenType.ACCESS_TOKEN)
        // Because invalidToken returns Nothing, Kotlin smart-casts authorization to non-null after
        // this check, and accessToken likewise after the next one.
        if (authorization == null) {
            invalidToken("no authorization found for the provided access token")
        }

        val accessToken = authorization.accessToken
        if (accessToken == null) {
            invalidToken("authorization '${authorization.id}' does not contain an access token")
        }
        if (!accessToken.isActive) {
            invalidToken("access token of authorization '${authorization.id}' is expired or invalidated")
        }
        // The session check runs only after the token itself has passed, so a token that fails
        // both is logged with the token reason.
        if (!authorization.isSessionActive()) {
            invalidToken("session of authorization '${authorization.id}' is expired")
        }

        return toPrincipal(authorization, accessToken)
    }

    private fun toPrincipal(
        authorization: OAuth2Authorization,
        accessToken: OAuth2Authorization.Token<out OAuth2AccessToken>,
    ): OAuth2AuthenticatedPrincipal {
        // Missing token claims become an empty map, so every lookup below yields null instead of
        // failing.
        val tokenClaims: Map<String, Any> = accessToken.claims ?: emptyMap()
        val profileId = tokenClaims[ProfileId.jsonKey]?.toString()
        val tenantId = tokenClaims[TenantId.jsonKey]?.toString()

        val scopes = resolveScopes(authorization, tokenClaims)

        val claims: MutableMap<String, Any> = LinkedHashMap()
        claims["active"] = true
        // The subject prefers the token's profile id and falls back to the principal name, which
        // is still kept under "username".
        claims["sub"] = profileId ?: authorization.principalName
        claims["username"] = authorization.principalName
        claims["token_type"] = accessToken.token.tokenType.value
        accessToken.token.issuedAt?.let { claims["iat"] = it }
        accessToken.token.expiresAt?.let { claims["exp"] = it }
        // The "scope" claim is left out entirely when no scopes resolve, rather than set to an
        // empty list.
        if (scopes.isNotEmpty()) {
            claims["scope"] = scopes.toList()
        }
        if (profileId != null) {
            claims[ProfileId.jsonKey] = profileId
        }
        if (tenantId != null) {
            claims[TenantId.jsonKey] = tenantId
        }
        // The login id from the token claims wins; putIfAbsent falls back to the authorization id
        // only when the token had none.
        tokenClaims[LOGIN_ID]?.let { claims[LOGIN_ID] = it }
        claims.putIfAbsent(LOGIN_ID, authorization.id)

        return OAuth2IntrospectionAuthenticatedPrincipal(
            claims["sub"].toString(),
            claims,
            toAuthorities(scopes),
        )
    }

    // Token scopes first, then the authorized scopes, then the "scope" claim.
    private fun resolveScopes(
        authorization: OAuth2Authorization,
        tokenClaims: Map<String, Any>,
    ): Set<String> {
        var scopes = authorization.accessToken?.token?.scopes ?: emptySet()
        if (scopes.isNotEmpty()) {
            return scopes
        }
        scopes = authorization.authorizedScopes
        if (scopes.isNotEmpty()) {
            return scopes
        }
        // Reached only when both the token and the authorization have no scopes; a claim
        // "read,write" gives {"read", "write"}, null collection elements are dropped, and other
        // types give no scopes.
        return when (val scopeClaim = tokenClaims["scope"]) {
            is Collection<*> -> scopeClaim.mapNotNull { it?.toString() }.toSet()
            is String -> StringUtils.commaDelimitedListToSet(scopeClaim)
            else -> emptySet()
        }
    }

    /**
     * Scopes {"read"} give [SCOPE_read, ROLE_USER]; with no scopes the principal still gets
     * ROLE_USER.
     */
    private fun toAuthorities(scopes: Set<String>): Collection<GrantedAuthority> {
        return scopes.map { SimpleGrantedAuthority(SCOPE_AUTHORITY_PREFIX + it) } +
            SimpleGrantedAuthority(ROLE_USER)
    }

    /**
     * Callers always get the same message, so the specific reason appears only in the debug log.
     */
    private fun invalidToken(reason: String): Nothing {
        LOG.debug("Rejecting bearer token: {}", reason)
        throw BadOpaqueTokenException("Provided token is not active")
    }

    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(DbOpaqueTokenIntrospector::class.java)
        private const val SCOPE_AUTHORITY_PREFIX = "SCOPE_"
        private const val ROLE_USER = "ROLE_USER"
    }
}
