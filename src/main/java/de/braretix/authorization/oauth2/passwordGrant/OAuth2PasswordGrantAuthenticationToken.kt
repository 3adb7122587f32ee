package de.braretix.authorization.oauth2.passwordGrant

import org.springframework.security.core.Authentication
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2AuthorizationGrantAuthenticationToken

/**
 * The grant authentication of a token request with grant_type=password. The principal is the
 * authenticated client; username and password are the resource owner's credentials.
 */
class OAuth2PasswordGrantAuthenticationToken(
    val username: String,
    val password: String,
    clientPrincipal: Authentication,
    additionalParameters: Map<String, Any> = emptyMap(),
    val scopes: Set<String> = emptySet(),
) : OAuth2AuthorizationGrantAuthenticationToken(
    OAuth2PasswordGrantAuthenticationConverter.PASSWORD_GRANT_TYPE,
    clientPrincipal,
    additionalParameters,
)
