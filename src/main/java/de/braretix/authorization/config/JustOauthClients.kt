/*
 * Builds the Spring Authorization Server `RegisteredClient` definitions for five clients: a
 * gateway introspection client using client credentials, two confidential browser login clients, a
 * public mobile client and a public Swagger client. Each factory method takes an optional stored
 * registration id and falls back to a random UUID, so a caller can rebuild a client under its
 * existing id or create a fresh one. Configured secrets are hashed with the injected
 * `PasswordEncoder` on every call. Redirect URIs are built from the configured domain prefix. The
 * companion sets group the login client ids so other code can classify an incoming client id.
 */
package de.braretix.authorization.config

import de.braretix.authorization.connector.JustCommonConfig
import de.braretix.authorization.oauth2.client.sessionTimeToLive

import java.time.Duration
import java.util.UUID

import org.springframework.beans.factory.annotation.Value
import org.springframework.security.crypto.password.PasswordEncoder
import org.springframework.security.oauth2.core.AuthorizationGrantType
import org.springframework.security.oauth2.core.ClientAuthenticationMethod
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient
import org.springframework.security.oauth2.server.authorization.settings.ClientSettings
import org.springframework.security.oauth2.server.authorization.settings.OAuth2TokenFormat
import org.springframework.security.oauth2.server.authorization.settings.TokenSettings
import org.springframework.stereotype.Service

/**
 * The mobile token lifetimes default to 28800 seconds (8 hours) for access tokens and 31536000
 * seconds (365 days) for refresh tokens when the properties are unset. The other four values have
 * no default, so a missing property fails bean creation.
 */
@Service
class JustOauthClients(
    @Value("\${just.common.system.domainprefix}") val systemDomainPrefix: String,
    private val justCommonConfig: JustCommonConfig,
    @Value("\${just.login.mobile.access_token_validity_seconds:28800}") private val mobileLoginAccessTokenValidityInSeconds: Long,
    @Value("\${just.login.mobile.refresh_token_validity_seconds:31536000}") private val mobileLoginRefreshTokenValidityInSeconds: Long,
    @Value("\${just.toro.oauth2.resource.client_id}") val introspectionClientId: String,
    @Value("\${just.toro.oauth2.resource.client_secret}") private val internalClientSecret: String,
    @Value("\${just.toro.oauth.clientSecret}") private val justLoginClientSecret: String,
    val passwordEncoder: PasswordEncoder,
) {

    /**
     * The client id constants here must match the `clientId` values set in the factory methods
     * below, since the sets and `isLoginClient` compare against them.
     */
    companion object {
        const val JUST_MOBILE_LOGIN_CLIENT_ID = "just-login-mobile"
        const val JUST_TORO_LOGIN_CLIENT_ID = "just-login"
        const val JUST_AUTH_LOGIN_CLIENT_ID = "just-auth-login"
        const val SWAGGER_CLIENT_ID = "swagger"

        const val LOGGED_OUT_URL = "/auth/loggedOut"

        /**
         * Holds exactly the three interactive login clients; the Swagger client and the
         * introspection client are excluded.
         */
        val LOGIN_CLIENTS = setOf(
            JUST_MOBILE_LOGIN_CLIENT_ID,
            JUST_AUTH_LOGIN_CLIENT_ID,
            JUST_TORO_LOGIN_CLIENT_ID,
        )

        val MOBILE_CLIENT_IDS = setOf(JUST_MOBILE_LOGIN_CLIENT_ID)

        /**
         * Together with `MOBILE_CLIENT_IDS`, this splits `LOGIN_CLIENTS` into two disjoint sets
         * that between them cover all three login ids.
         */
        val DESKTOP_CLIENT_IDS = setOf(
            JUST_AUTH_LOGIN_CLIENT_ID,
            JUST_TORO_LOGIN_CLIENT_ID,
        )

        /**
         * A null id returns false before the set lookup. For example, "swagger" also gives false,
         * because it is not in `LOGIN_CLIENTS`.
         */
        fun isLoginClient(clientId: String?): Boolean {
            return clientId != null && LOGIN_CLIENTS.contains(clientId)
        }

        private const val SWAGGER_ACCESS_TOKEN_LIFETIME_IN_MINUTES = 60L

        /**
         * Only `justAuthLoginClient` uses this value, as its session time to live.
         */
        private const val MAX_SESSION_TTL_IN_DAYS = 30L
    }

    /**
     * Machine client limited to client credentials with HTTP Basic authentication, and it issues
     * opaque reference tokens. `requireNotNull` turns a null result from the encoder into an
     * `IllegalArgumentException` instead of a registration without a secret.
     */
    fun gatewayIntrospectionClient(id: String?): RegisteredClient {
        return RegisteredClient.withId(id ?: UUID.randomUUID().toString())
            .clientId(introspectionClientId)
            .clientSecret(requireNotNull(passwordEncoder.encode(internalClientSecret)))
            .scope("api")
            .authorizationGrantType(AuthorizationGrantType.CLIENT_CREDENTIALS)
            .clientAuthenticationMethod(ClientAuthenticationMethod.CLIENT_SECRET_BASIC)
            .tokenSettings(
                TokenSettings.builder()
                    .accessTokenFormat(OAuth2TokenFormat.REFERENCE)
                    .build(),
            )
            .build()
    }

    /**
     * Confidential client that accepts the secret via Basic or POST and allows authorization code
     * plus refresh. Its redirect path ends in "just" rather than its client id. The post-logout
     * URI is the relative `LOGGED_OUT_URL` when subdomains are enabled; otherwise, with prefix P,
     * it becomes P/auth/loggedOut.
     */
    fun toroJustLoginClient(id: String?): RegisteredClient {
        return RegisteredClient.withId(id ?: UUID.randomUUID().toString())
            .clientId(JUST_TORO_LOGIN_CLIENT_ID)
            .clientSecret(requireNotNull(passwordEncoder.encode(justLoginClientSecret)))
            .clientAuthenticationMethod(ClientAuthenticationMethod.CLIENT_SECRET_BASIC)
            .clientAuthenticationMethod(ClientAuthenticationMethod.CLIENT_SECRET_POST)
            .authorizationGrantType(AuthorizationGrantType.AUTHORIZATION_CODE)
            .authorizationGrantType(AuthorizationGrantType.REFRESH_TOKEN)
            .redirectUri("$systemDomainPrefix/login/oauth2/code/just")
            .postLogoutRedirectUri(
                if (justCommonConfig.subdomainsEnabled) LOGGED_OUT_URL else "$systemDomainPrefix$LOGGED_OUT_URL",
            )
            .scope("api")
            .tokenSettings(
                TokenSettings.builder()
                    .accessTokenFormat(OAuth2TokenFormat.REFERENCE)
                    .build(),
            )
            .clientSettings(
                ClientSettings.builder()
                    .requireAuthorizationConsent(false)
                    .requireProofKey(false)
                    .build(),
            )
            .build()
    }

    /**
     * Uses the same secret and logout rules as `toroJustLoginClient`, but differs in three ways:
     * it requests the "openid" scope instead of "api", its redirect path ends in its own client
     * id, and it sets a 30-day session time to live through the `sessionTimeToLive` extension.
     */
    fun justAuthLoginClient(id: String?): RegisteredClient {
        return RegisteredClient.withId(id ?: UUID.randomUUID().toString())
            .clientId(JUST_AUTH_LOGIN_CLIENT_ID)
            .clientSecret(requireNotNull(passwordEncoder.encode(justLoginClientSecret)))
            .clientAuthenticationMethod(ClientAuthenticationMethod.CLIENT_SECRET_BASIC)
            .clientAuthenticationMethod(ClientAuthenticationMethod.CLIENT_SECRET_POST)
            .authorizationGrantType(AuthorizationGrantType.AUTHORIZATION_CODE)
            .authorizationGrantType(AuthorizationGrantType.REFRESH_TOKEN)
            .redirectUri("$systemDomainPrefix/login/oauth2/code/$JUST_AUTH_LOGIN_CLIENT_ID")
            .postLogoutRedirectUri(
                if (justCommonConfig.subdomainsEnabled) LOGGED_OUT_URL else "$systemDomainPrefix$LOGGED_OUT_URL",
            )
            .scope("openid")
            .tokenSettings(
                TokenSettings.builder()
                    .accessTokenFormat(OAuth2TokenFormat.REFERENCE)
                    .build(),
            )
            .clientSettings(
                ClientSettings.builder()
                    .requireAuthorizationConsent(false)
                    .requireProofKey(false)
                    .sessionTimeToLive(Duration.ofDays(MAX_SESSION_TTL_IN_DAYS))
                    .build(),
            )
            .build()
    }

    /**
     * Public client with no secret, using authentication method NONE, so proof key (PKCE) is
     * required. The token lifetimes come from the constructor properties. Because
     * `reuseRefreshTokens` is false, each refresh returns a new refresh token in place of the old
     * one. The three app redirect URIs are listed as written, and one of them ends with a slash.
     */
    fun justMobileLoginClient(id: String?): RegisteredClient {
        return RegisteredClient.withId(id ?: UUID.randomUUID().toString())
            .clientId(JUST_MOBILE_LOGIN_CLIENT_ID)
            .clientAuthenticationMethod(ClientAuthenticationMethod.NONE)
            .authorizationGrantType(AuthorizationGrantType.AUTHORIZATION_CODE)
            .authorizationGrantType(AuthorizationGrantType.REFRESH_TOKEN)
            .redirectUri("de.braretix.mobile.social://oauth2redirect/")
            .redirectUri("de.braretix.mobile.justsocial://oauth2redirect")
            .redirectUri("de.braretix.mobile.justsocial.debug://oauth2redirect")
            .scope("api")
            .tokenSettings(
                TokenSettings.builder()
                    .accessTokenFormat(OAuth2TokenFormat.REFERENCE)
                    .accessTokenTimeToLive(Duration.ofSeconds(mobileLoginAccessTokenValidityInSeconds))
                    .refreshTokenTimeToLive(Duration.ofSeconds(mobileLoginRefreshTokenValidityInSeconds))
                    .reuseRefreshTokens(false)
                    .build(),
            )
            .clientSettings(
                ClientSettings.builder()
                    .requireAuthorizationConsent(false)
                    .requireProofKey(true)
                    .build(),
            )
            .build()
    }

    /**
     * Public client with PKCE and only the authorization code grant, with no refresh token. Once
     * its 60-minute access token expires, the user has to authorize again. One redirect URI is
     * registered for each of the toro, chat and public-api Swagger UIs under the domain prefix.
     */
    fun swaggerClient(id: String?): RegisteredClient {
        return RegisteredClient.withId(id ?: UUID.randomUUID().toString())
            .clientId(SWAGGER_CLIENT_ID)
            .clientAuthenticationMethod(ClientAuthenticationMethod.NONE)
            .authorizationGrantType(AuthorizationGrantType.AUTHORIZATION_CODE)
            .redirectUri("$systemDomainPrefix/toro/swagger-ui/oauth2-redirect.html")
            .redirectUri("$systemDomainPrefix/chat/swagger-ui/oauth2-redirect.html")
            .redirectUri("$systemDomainPrefix/public-api/swagger-ui/oauth2-redirect.html")
            .scope("api")
            .tokenSettings(
                TokenSettings.builder()
                    .accessTokenFormat(OAuth2TokenFormat.REFERENCE)
                    .accessTokenTimeToLive(Duration.ofMinutes(SWAGGER_ACCESS_TOKEN_LIFETIME_IN_MINUTES))
                    .build(),
            )
            .clientSettings(
                ClientSettings.builder()
                    .requireAuthorizationConsent(false)
                    .requireProofKey(true)
                    .build(),
            )
            .build()
    }
}
