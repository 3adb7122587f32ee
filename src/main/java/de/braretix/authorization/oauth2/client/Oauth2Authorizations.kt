/*
 * Defines the Exposed table oauth2_authorization with a UUID primary key, one row per OAuth2
 * authorization. Each row ties a registered client and a principal, with profile and tenant
 * identifiers, to a grant type and scopes. It then holds optional value, issue time, expiry time
 * and metadata columns for each of the authorization code, access token, OIDC ID token and refresh
 * token. Only the client, principal and grant type columns are required.
 */
package de.braretix.authorization.oauth2.client

import de.braretix.authorization.util.MAX_LENGTH_1024
import de.braretix.authorization.util.MAX_LENGTH_255
import de.braretix.authorization.util.MAX_LENGTH_4000
import org.jetbrains.exposed.v1.core.dao.id.java.UUIDTable
import org.jetbrains.exposed.v1.javatime.timestamp

object Oauth2Authorizations : UUIDTable(name = "oauth2_authorization") {
    val registeredClientId = varchar("registered_client_id", MAX_LENGTH_255)

    val principalName = varchar("principal_name", MAX_LENGTH_255)
    val principalProfileId = varchar("principal_profile_id", MAX_LENGTH_255)
    val principalTenantId = varchar("principal_tenant_id", MAX_LENGTH_255)

    val authorizationGrantType = varchar("authorization_grant_type", MAX_LENGTH_255)
    val authorizedScopes = varchar("authorized_scopes", MAX_LENGTH_1024).nullable()

    /**
     * Unbounded text rather than a capped varchar, unlike state and scopes.
     */
    val attributes = text("authorization_attributes").nullable()
    val state = varchar("authorization_state", MAX_LENGTH_1024).nullable()

    val authorizationCodeValue = varchar("authorization_code_value", MAX_LENGTH_1024).nullable()
    /**
     * Exposed javatime timestamps, read and written as java.time.Instant.
     */
    val authorizationCodeIssuedAt = timestamp("authorization_code_issued_at").nullable()
    val authorizationCodeExpiresAt = timestamp("authorization_code_expires_at").nullable()
    val authorizationCodeMetadata = text("authorization_code_metadata").nullable()

    /**
     * Token values allow 4000 characters, more than the 1024 allowed for the authorization code.
     */
    val accessTokenValue = varchar("access_token_value", MAX_LENGTH_4000).nullable()
    val accessTokenIssuedAt = timestamp("access_token_issued_at").nullable()
    val accessTokenExpiresAt = timestamp("access_token_expires_at").nullable()
    val accessTokenMetadata = text("access_token_metadata").nullable()
    /**
     * Only the access token has type and scope columns.
     */
    val accessTokenType = varchar("access_token_type", MAX_LENGTH_255).nullable()
    val accessTokenScopes = varchar("access_token_scopes", MAX_LENGTH_1024).nullable()

    val oidcTokenValue = varchar("oidc_id_token_value", MAX_LENGTH_4000).nullable()
    val oidcTokenIssuedAt = timestamp("oidc_id_token_issued_at").nullable()
    val oidcTokenExpiresAt = timestamp("oidc_id_token_expires_at").nullable()
    val oidcTokenMetadata = text("oidc_id_token_metadata").nullable()

    val refreshTokenValue = varchar("refresh_token_value", MAX_LENGTH_4000).nullable()
    val refreshTokenIssuedAt = timestamp("refresh_token_issued_at").nullable()
    val refreshTokenExpiresAt = timestamp("refresh_token_expires_at").nullable()
    val refreshTokenMetadata = text("refresh_token_metadata").nullable()
}
