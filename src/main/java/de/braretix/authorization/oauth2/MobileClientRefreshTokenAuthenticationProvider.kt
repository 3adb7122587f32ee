/*
 * Authenticates refresh-token requests from mobile clients that send no client secret. Spring
 * calls supports to pick this provider, then authenticate. authenticate looks up the registered
 * client by the id held as principal and checks that the client is registered with authentication
 * method NONE. On success it returns a token built from the registered client. A missing client or
 * a disallowed method ends in an invalid_client error.
 */
package de.braretix.authorization.oauth2

import org.springframework.security.authentication.AuthenticationProvider
import org.springframework.security.core.Authentication
import org.springframework.security.oauth2.core.ClientAuthenticationMethod
import org.springframework.security.oauth2.core.OAuth2AuthenticationException
import org.springframework.security.oauth2.core.OAuth2Error
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository

/**
 * Ensures [ClientAuthenticationMethod.NONE] is allowed
 * for refresh token grants for mobile clients.
 */
class MobileClientRefreshTokenAuthenticationProvider(
    private val registeredClientRepository: RegisteredClientRepository
) : AuthenticationProvider {

    companion object {
        /**
         * Returns Nothing, so it can stand after an elvis operator and end the lookup.
         */
        private fun throwInvalidClient(parameterName: String): Nothing {
            val error = OAuth2Error("invalid_client", "Public client authentication failed: $parameterName", null)
            throw OAuth2AuthenticationException(error)
        }
    }

    override fun authenticate(authentication: Authentication): Authentication? {
        // The cast holds whenever supports was honoured first.
        val publicClientAuthentication = authentication as MobileClientRefreshTokenAuthenticationToken
        // Returning null lets other providers handle tokens that use any other method.
        if (ClientAuthenticationMethod.NONE != publicClientAuthentication.clientAuthenticationMethod) {
            return null
        }
        // The principal is the client id, set by the String constructor of the token.
        val clientId = publicClientAuthentication.principal.toString()
        val registeredClient: RegisteredClient = registeredClientRepository.findByClientId(clientId)
            ?: throwInvalidClient("client_id")

        // Example: a client registered only for client_secret_basic fails here, even though it
        // exists.
        if (!registeredClient.clientAuthenticationMethods
                .contains(publicClientAuthentication.clientAuthenticationMethod)) {
            throwInvalidClient("authentication_method")
        }
        // This token is the registered-client form that the provider passes back to Spring as its
        // result.
        return MobileClientRefreshTokenAuthenticationToken(registeredClient)
    }

    override fun supports(authentication: Class<*>): Boolean {
        return MobileClientRefreshTokenAuthenticationToken::class.java.isAssignableFrom(authentication)
    }

}
