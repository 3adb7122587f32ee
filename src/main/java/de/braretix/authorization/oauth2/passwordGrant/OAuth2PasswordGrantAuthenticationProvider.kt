/*
 * Issues access tokens for a custom password grant on top of the Spring Authorization Server.
 * authenticate first requires an authenticated client that is registered for the grant and for
 * every requested scope, then checks the user's credentials through JustAuthenticationProvider
 * using the client's tenant. It then builds a token context carrying the user's roles, has the
 * token generator produce the token and wraps it as a bearer access token. Before returning, it
 * saves an OAuth2Authorization whose claims metadata holds the profile, tenant, username, scopes
 * and roles. The checks run in this order, so a client error is reported before any user lookup.
 */
package de.braretix.authorization.oauth2.passwordGrant

import de.braretix.authorization.id.ProfileId
import de.braretix.authorization.id.TenantId
import de.braretix.authorization.oauth2.JustAuthenticationProvider
import de.braretix.authorization.oauth2.client.tenantId
import org.springframework.security.authentication.AuthenticationProvider
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.Authentication
import org.springframework.security.oauth2.core.OAuth2AccessToken
import org.springframework.security.oauth2.core.OAuth2AuthenticationException
import org.springframework.security.oauth2.core.OAuth2Error
import org.springframework.security.oauth2.core.OAuth2ErrorCodes
import org.springframework.security.oauth2.core.OAuth2Token
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService
import org.springframework.security.oauth2.server.authorization.OAuth2TokenType
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2AccessTokenAuthenticationToken
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2ClientAuthenticationToken
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient
import org.springframework.security.oauth2.server.authorization.context.AuthorizationServerContextHolder
import org.springframework.security.oauth2.server.authorization.token.DefaultOAuth2TokenContext
import org.springframework.security.oauth2.server.authorization.token.OAuth2TokenContext
import org.springframework.security.oauth2.server.authorization.token.OAuth2TokenGenerator

class OAuth2PasswordGrantAuthenticationProvider(
    private val justAuthenticationProvider: JustAuthenticationProvider,
    private val authorizationService: OAuth2AuthorizationService,
    private val tokenGenerator: OAuth2TokenGenerator<out OAuth2Token>,
):AuthenticationProvider{

    /**
     * Runs only for tokens accepted by supports. Each failed check throws
     * OAuth2AuthenticationException, so nothing is generated or saved unless every earlier step
     * succeeds.
     */
    override fun authenticate(authentication: Authentication): Authentication {
        // A hard cast: any other Authentication type throws ClassCastException here.
        val passwordToken =  authentication as OAuth2PasswordGrantAuthenticationToken
        val clientPrincipal: OAuth2ClientAuthenticationToken = getAuthenticatedClientElseThrowInvalidClient(passwordToken)
        val registeredClient: RegisteredClient? = clientPrincipal.registeredClient

        // A missing registered client and a client not registered for this grant type both give
        // unauthorized_client.
        if (registeredClient == null || !registeredClient.authorizationGrantTypes.contains(passwordToken.grantType)) {
            throw OAuth2AuthenticationException(OAuth2ErrorCodes.UNAUTHORIZED_CLIENT)
        }

        // Every requested scope must be registered for the client
        for(requestedScope in passwordToken.scopes) {
            if (!registeredClient.scopes.contains(requestedScope)) {
                throw OAuth2AuthenticationException(OAuth2ErrorCodes.INVALID_SCOPE)
            }
        }
        // The scopes that passed the check are kept as granted. An empty request passes the loop
        // and yields an empty set, so the metadata below then has no scope entry.
        val authorizedScopes = passwordToken.scopes.toMutableSet()


        // The username and password are checked together with the tenant id taken from the
        // registered client.
        val justUser = justAuthenticationProvider.retrieveUser(passwordToken.username,passwordToken.password, registeredClient.tenantId())
        // The credentials are null in this principal, so the password is not carried into the
        // token context or the saved authorization.
        val userPrincipal = UsernamePasswordAuthenticationToken(justUser, null, justUser.authorities)


        // @formatter:off
        val builder = DefaultOAuth2TokenContext.builder()
            .registeredClient(registeredClient)
            .principal(userPrincipal)
            .authorizationServerContext(AuthorizationServerContextHolder.getContext())
            .authorizedScopes(authorizedScopes)
            .tokenType(OAuth2TokenType.ACCESS_TOKEN)
            .authorizationGrantType(OAuth2PasswordGrantAuthenticationConverter.PASSWORD_GRANT_TYPE)
            .authorizationGrant(passwordToken)
        // @formatter:on
        val roles = justUser.authorities.map { it.authority }.toSet()
        // The role names go into the context under the key roles, so the token generator can read
        // them.
        val tokenContext: OAuth2TokenContext = builder.put("roles", roles).build()
        // A null result from the generator becomes a server_error.
        val generatedAccessToken: OAuth2Token = tokenGenerator.generate(tokenContext) ?: run {
            val error = OAuth2Error(
                OAuth2ErrorCodes.SERVER_ERROR,
                "The token generator failed to generate the access token.",
                "ACCESS_TOKEN_REQUEST_ERROR_URI"
            )
            throw OAuth2AuthenticationException(error)
        }

        // The generated value is always exposed as a bearer token, with the scopes from the
        // context rather than any scopes the generated token holds.
        val accessToken = OAuth2AccessToken(
            OAuth2AccessToken.TokenType.BEARER,
            generatedAccessToken.tokenValue,
            generatedAccessToken.issuedAt,
            generatedAccessToken.expiresAt,
            tokenContext.authorizedScopes,
        )

        // This map becomes the token's claims metadata in the saved authorization.
        val tokenMetadata = mutableMapOf<String, Any>()
        tokenMetadata[ProfileId.jsonKey] = justUser.profileId.toTypedString()
        // The tenant entry is added only when the user has a tenant.
        justUser.tenantId?.let { tokenMetadata[TenantId.jsonKey] = it.toTypedString() }
        tokenMetadata["username"] = justUser.username
        // Example: requesting read and write stores scope as {read, write}; requesting nothing
        // leaves the key out.
        if (authorizedScopes.isNotEmpty()){
            tokenMetadata["scope"] = authorizedScopes
        }
        tokenMetadata["roles"] = justUser.authorities.map { it.authority }.toMutableSet()

        val authorizationBuilder: OAuth2Authorization.Builder = OAuth2Authorization.withRegisteredClient(registeredClient)
            .principalName(justUser.username)
            .authorizationGrantType(OAuth2PasswordGrantAuthenticationConverter.PASSWORD_GRANT_TYPE)
            .token(
                accessToken,
            ) { metadata ->
                metadata[OAuth2Authorization.Token.CLAIMS_METADATA_NAME] = tokenMetadata
            }

        val authorization = authorizationBuilder.build()
        // The authorization is saved before the token is returned, so the authorization service
        // can find the token when it is presented later.
        authorizationService.save(authorization)
        return OAuth2AccessTokenAuthenticationToken(registeredClient,clientPrincipal, accessToken)
    }

    /**
     * The provider accepts OAuth2PasswordGrantAuthenticationToken and any subclass of it.
     */
    override fun supports(authentication: Class<*>): Boolean {
        return OAuth2PasswordGrantAuthenticationToken::class.java.isAssignableFrom(authentication)

    }
}

/**
 * The client principal of a grant authentication, when it is an authenticated
 * OAuth2ClientAuthenticationToken; otherwise invalid_client.
 */
fun getAuthenticatedClientElseThrowInvalidClient(authentication: Authentication): OAuth2ClientAuthenticationToken {
    // The safe cast gives null for any other kind of principal, which then leads to invalid_client
    // along with an unauthenticated client.
    val clientPrincipal = authentication.principal as? OAuth2ClientAuthenticationToken
    if (clientPrincipal != null && clientPrincipal.isAuthenticated) {
        return clientPrincipal
    }
    throw OAuth2AuthenticationException(OAuth2ErrorCodes.INVALID_CLIENT)
}
