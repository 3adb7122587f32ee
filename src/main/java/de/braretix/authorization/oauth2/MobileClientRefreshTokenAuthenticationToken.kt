/*
 * Client authentication token that always uses method NONE and never carries credentials.
 */
package de.braretix.authorization.oauth2

import org.springframework.security.oauth2.core.ClientAuthenticationMethod
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2ClientAuthenticationToken
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient

class MobileClientRefreshTokenAuthenticationToken : OAuth2ClientAuthenticationToken {

    /**
     * Builds the unauthenticated request from a bare client id.
     */
    constructor(clientId: String) : super(
        clientId,
        ClientAuthenticationMethod.NONE,
        null, null)

    /**
     * Builds the result once the client has been found and checked.
     */
    constructor(registeredClient: RegisteredClient) : super(
        registeredClient,
        ClientAuthenticationMethod.NONE,
        null)

}
