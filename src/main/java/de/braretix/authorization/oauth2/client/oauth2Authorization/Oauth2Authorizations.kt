/*
 * Maps one database table, "oauth2_authorization", with one row per authorization keyed by a UUID
 * primary key from UUIDTable. Only registeredClientId, principalName and authorizationGrantType
 * are non-null. Every other column is nullable, so a row can be stored before any code or token
 * exists. The columns form groups sharing a prefix: the authorization code, access token, OIDC ID
 * token, refresh token, and previous refresh token each have a value, issued and expiry
 * timestamps, and a metadata text column.
 */
package de.braretix.authorization.oauth2.client.oauth2Authorization

import de.braretix.authorization.util.MAX_LENGTH_1024
import de.braretix.authorization.util.MAX_LENGTH_255
import de.braretix.authorization.util.MAX_LENGTH_4000
import org.jetbrains.exposed.v1.core.dao.id.java.UUIDTable
import org.jetbrains.exposed.v1.core.java.javaUUID
import org.jetbrains.exposed.v1.javatime.timestamp

object Oauth2Authorizations : UUIDTable("oauth2_authorization") {

    /**
     * Stored as a plain UUID column with no reference declared, so the table does not enforce that
     * the client exists.
     */
    val registeredClientId = javaUUID("registered_client_id")

    val principalName = varchar("principal_name", MAX_LENGTH_255)
    val principalProfileId = varchar("principal_profile_id", MAX_LENGTH_255).nullable()
    /**
     * Principal profile and tenant are both optional, so a row can name a principal without
     * either.
     */
    val principalTenantId = javaUUID("principal_tenant_id").nullable()

    val authorizationGrantType = varchar("authorization_grant_type", MAX_LENGTH_255)

    /**
     * All authorized scopes share one string column of at most MAX_LENGTH_1024 characters.
     */
    val authorizedScopes = varchar("authorized_scopes", MAX_LENGTH_1024) .nullable()

    val attributes = text("authorization_attributes").nullable()

    val state = varchar("authorization_state", MAX_LENGTH_1024).nullable()

    val authorizationCodeValue = varchar("authorization_code_value", MAX_LENGTH_1024).nullable()
    val authorizationCodeIssuedAt = timestamp("authorization_code_issued_at").nullable()
    val authorizationCodeExpiresAt = timestamp("authorization_code_expires_at").nullable()
    val authorizationCodeMetadata = text("authorization_code_metadata").nullable()

    /**
     * Token values use the wider MAX_LENGTH_4000 limit, while metadata columns use unbounded text.
     */
    val accessTokenValue = varchar("access_token_value", MAX_LENGTH_4000).nullable()
    val accessTokenIssuedAt = timestamp("access_token_issued_at").nullable()
    val accessTokenExpiresAt = timestamp("access_token_expires_at").nullable()
    val accessTokenMetadata = text("access_token_metadata").nullable()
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

    val previousRefreshTokenValue = varchar("previous_refresh_token_value", MAX_LENGTH_4000).nullable()
    val previousRefreshTokenIssuedAt = timestamp("previous_refresh_token_issued_at").nullable()
    val previousRefreshTokenExpiresAt = timestamp("previous_refresh_token_expires_at").nullable()
    val previousRefreshTokenMetadata = text("previous_refresh_token_metadata").nullable()
    /**
     * This grace expiry is stored separately from previousRefreshTokenExpiresAt, so the two times
     * can differ.
     */
    val previousRefreshTokenGraceExpiresAt =
        timestamp("previous_refresh_token_grace_expires_at").nullable()

    /**
     * Holds an ID token from an external OIDC provider, paired with the registration id below.
     */
    val externalOidcIdTokenValue =
        varchar("external_oidc_id_token_value", MAX_LENGTH_4000).nullable()
    val externalOidcRegistrationId =
        varchar("external_oidc_registration_id", MAX_LENGTH_255).nullable()

    val sessionExpiresAt = timestamp("session_expires_at").nullable()

}
