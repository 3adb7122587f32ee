/*
 * Maps registered OAuth 2.0 clients to the oauth2_registered_client table with Exposed, keyed by
 * the UUID primary key that UUIDTable supplies. Settings that hold several values, such as
 * authentication methods, grant types, scopes and redirect URIs, are each stored in one text
 * column, and every lifetime is stored as a duration.
 */
package de.braretix.authorization.oauth2.client

import de.braretix.authorization.util.MAX_LENGTH_1024
import de.braretix.authorization.util.MAX_LENGTH_255
import org.jetbrains.exposed.v1.core.dao.id.java.UUIDTable
import org.jetbrains.exposed.v1.core.java.javaUUID
import org.jetbrains.exposed.v1.javatime.duration

internal object RegisteredClients : UUIDTable("oauth2_registered_client") {
    val clientId = varchar("client_id", MAX_LENGTH_255)
    val clientName = varchar("client_name", MAX_LENGTH_255)
    /**
     * Nullable, so a client row can exist without a stored secret.
     */
    val clientSecret = varchar("client_secret", MAX_LENGTH_255).nullable()
    val authenticationMethods = varchar("client_authentication_methods", MAX_LENGTH_1024)
    val authorizationGrantTypes = varchar("authorization_grant_types", MAX_LENGTH_1024)
    val scopes = varchar("scopes", MAX_LENGTH_1024)
    val redirectUris = varchar("redirect_uris", MAX_LENGTH_1024).nullable()
    val postLogoutRedirectUris = varchar("post_logout_redirect_uris", MAX_LENGTH_1024).nullable()
    val accessTokenTimeToLive = duration("access_token_time_to_live")
    val accessTokenFormat = varchar("access_token_format", MAX_LENGTH_255)
    val deviceCodeTimeToLive = duration("device_code_time_to_live")
    val reuseRefreshTokens = bool("reuse_refresh_tokens")
    val refreshTokenTimeToLive = duration("refresh_token_time_to_live")
    val idTokenSignatureAlgorithm = varchar("id_token_signature_algorithm", MAX_LENGTH_255)
    val x509CertificateBoundAccessTokens = bool("x509_certificate_bound_access_tokens")
    val authorizationCodeTimeToLive = duration("authorization_code_time_to_live")
    val requireAuthorizationConsent = bool("require_authorization_consent")
    val requireProofKey = bool("require_proof_key")
    /**
     * Nullable, so a client need not belong to any tenant.
     */
    val tenantId = javaUUID("tenant_id").nullable()
    /**
     * The only nullable lifetime, so a client may leave its session lifetime unset while every
     * token lifetime is required.
     */
    val sessionTimeToLive = duration("session_time_to_live").nullable()
}
