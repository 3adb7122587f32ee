package de.braretix.authorization.sso

import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.core.java.javaUUID
import org.jetbrains.exposed.v1.javatime.timestamp

object IdpConfigurations : Table("idp_configuration") {
    val registrationId = varchar("registration_id", 255)
    val tenantId = javaUUID("tenant_id").nullable()
    val clientId = varchar("client_id", 255)
    val clientSecret = varchar("client_secret", 255).nullable()
    val clientName = varchar("client_name", 255)
    val usernameAttribute = varchar("username_attribute", 255)
    val authorizationGrantType = varchar("authorization_grant_type", 255)
    val scopes = varchar("scopes", 255).nullable()
    val issuerUri = varchar("issuer_uri", 1024).nullable()
    val authorizationUri = varchar("authorization_uri", 1024)
    val tokenUri = varchar("token_uri", 1024)
    val userInfoUri = varchar("user_info_uri", 1024).nullable()
    val redirectUri = varchar("redirect_uri", 1024)
    val jwkSetUri = varchar("jwk_set_uri", 1024).nullable()
    val targets = varchar("targets", 1024).nullable()
    val defaultProvider = bool("default_provider")
    val endSessionEndpoint = varchar("end_session_endpoint", 1024).nullable()
    val enabled = bool("enabled")
    val clientSecretExpiresAt = timestamp("client_secret_expires_at").nullable()

    override val primaryKey = PrimaryKey(registrationId)
}
