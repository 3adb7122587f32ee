/*
 * Issues opaque refresh tokens only for clients registered with authentication method NONE. For
 * any other token type, or for other clients, it returns null. That lets another generator in a
 * chain take over.
 */
package de.braretix.authorization.oauth2

import java.time.Instant
import java.util.Base64
import org.springframework.security.crypto.keygen.Base64StringKeyGenerator
import org.springframework.security.crypto.keygen.StringKeyGenerator
import org.springframework.security.oauth2.core.ClientAuthenticationMethod
import org.springframework.security.oauth2.core.OAuth2RefreshToken
import org.springframework.security.oauth2.server.authorization.OAuth2TokenType
import org.springframework.security.oauth2.server.authorization.token.OAuth2TokenContext
import org.springframework.security.oauth2.server.authorization.token.OAuth2TokenGenerator

class MobileOauth2RefreshTokenGenerator : OAuth2TokenGenerator<OAuth2RefreshToken> {

    /**
     * With MOBILE_REFRESH_TOKEN_KEY_LENGTH of 96 random bytes, unpadded URL-safe Base64 yields 128
     * characters.
     */
    private val refreshTokenGenerator: StringKeyGenerator =
        Base64StringKeyGenerator(Base64.getUrlEncoder().withoutPadding(), MOBILE_REFRESH_TOKEN_KEY_LENGTH)

    /**
     * Both conditions must hold: the context asks for a refresh token, and the client allows NONE.
     */
    override fun generate(context: OAuth2TokenContext): OAuth2RefreshToken? =
        if (OAuth2TokenType.REFRESH_TOKEN == context.tokenType
            && context.registeredClient.clientAuthenticationMethods.contains(ClientAuthenticationMethod.NONE)
        ) {
            val issuedAt = Instant.now()
            // The lifetime comes from the client's token settings, so each client can set its own
            // expiry.
            val expiresAt = issuedAt.plus(
                context.registeredClient.tokenSettings.refreshTokenTimeToLive
            )
            OAuth2RefreshToken(refreshTokenGenerator.generateKey(), issuedAt, expiresAt)
        } else {
            // Null means this generator does not produce a token for the context.
            null
        }

}
