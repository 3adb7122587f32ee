/*
 * Maps the idp_configuration table through the Exposed DSL, one identity-provider client
 * registration per row, keyed by its registration id.
 */
package de.braretix.authorization.sso

import de.braretix.authorization.util.MAX_LENGTH_1024
import de.braretix.authorization.util.MAX_LENGTH_255
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.core.java.javaUUID
import org.jetbrains.exposed.v1.javatime.timestamp

object IdpConfigurations : Table("idp_configuration") {
    val registrationId = varchar("registration_id", MAX_LENGTH_255)
    /**
     * Nullable, so a row need not belong to any tenant.
     */
    val tenantId = javaUUID("tenant_id").nullable()
    val clientId = varchar("client_id", MAX_LENGTH_255)
    /**
     * Stored as a plain varchar of at most 255 characters and may be null.
     */
    val clientSecret = varchar("client_secret", MAX_LENGTH_255).nullable()
    val clientName = varchar("client_name", MAX_LENGTH_255)
    val usernameAttribute = varchar("username_attribute", MAX_LENGTH_255)
    val authorizationGrantType = varchar("authorization_grant_type", MAX_LENGTH_255)
    val scopes = varchar("scopes", MAX_LENGTH_255).nullable()
    val issuerUri = varchar("issuer_uri", MAX_LENGTH_1024).nullable()
    val authorizationUri = varchar("authorization_uri", MAX_LENGTH_1024)
    val tokenUri = varchar("token_uri", MAX_LENGTH_1024)
    val userInfoUri = varchar("user_info_uri", MAX_LENGTH_1024).nullable()
    val redirectUri = varchar("redirect_uri", MAX_LENGTH_1024)
    val jwkSetUri = varchar("jwk_set_uri", MAX_LENGTH_1024).nullable()
    val targets = varchar("targets", MAX_LENGTH_1024).nullable()
    /**
     * No unique index is declared, so nothing at table level limits this flag to a single row.
     */
    val defaultProvider = bool("default_provider")
    val endSessionEndpoint = varchar("end_session_endpoint", MAX_LENGTH_1024).nullable()
    val enabled = bool("enabled")
    /**
     * The Exposed javatime timestamp column reads and writes java.time.Instant values; null when
     * no expiry is stored.
     */
    val clientSecretExpiresAt = timestamp("client_secret_expires_at").nullable()

    /**
     * Inserting a second row with an existing registration id fails on this key.
     */
    override val primaryKey = PrimaryKey(registrationId)
}
