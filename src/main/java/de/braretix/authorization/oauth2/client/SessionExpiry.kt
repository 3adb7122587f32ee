package de.braretix.authorization.oauth2.client

import java.time.Instant
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization

/**
 * The session expiry of an authorization, kept as one attribute (ISO-8601 text, so it survives the
 * JSON of the attributes column). Written and read only through the functions below.
 */
private const val SESSION_EXPIRES_AT = "sessionExpiresAt"

/**
 * Builder.attribute rejects null, so a null expiry leaves the builder unchanged.
 */
fun OAuth2Authorization.Builder.sessionExpiresAt(sessionExpiresAt: Instant?): OAuth2Authorization.Builder =
    sessionExpiresAt?.let { attribute(SESSION_EXPIRES_AT, it.toString()) } ?: this

fun getSessionExpiresAt(authorization: OAuth2Authorization): Instant? =
    authorization.getAttribute<String>(SESSION_EXPIRES_AT)?.let { Instant.parse(it) }

/**
 * A session without an expiry never ends by time.
 */
fun OAuth2Authorization.isSessionActive(): Boolean = getSessionExpiresAt(this)?.isAfter(Instant.now()) ?: true
