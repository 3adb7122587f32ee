package de.braretix.authorization.oauth2.client

import de.braretix.authorization.id.TenantId
import java.time.Duration
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient
import org.springframework.security.oauth2.server.authorization.settings.ClientSettings

private const val SESSION_TIME_TO_LIVE = "sessionTimeToLive"

/**
 * Reads the tenant back through TenantId.fromString; returns null when no "tenantId" setting was
 * stored.
 */
fun RegisteredClient.tenantId(): TenantId? = this.clientSettings.getSetting<String>("tenantId")?.let { TenantId.fromString(it) }

/**
 * A null tenant leaves the builder unchanged, so no "tenantId" setting is written at all.
 */
fun ClientSettings.Builder.tenantId(tenantId: TenantId?): ClientSettings.Builder = tenantId?.let { setting("tenantId", tenantId.toTypedString()) } ?: this

/**
 * A null duration writes no setting, and the getter below then returns null.
 */
fun ClientSettings.Builder.sessionTimeToLive(sessionMaxTimeToLive: Duration?): ClientSettings.Builder =
    sessionMaxTimeToLive?.let { setting(SESSION_TIME_TO_LIVE, sessionMaxTimeToLive) } ?: this

fun ClientSettings.sessionTimeToLive(): Duration? = this.getSetting(SESSION_TIME_TO_LIVE)
