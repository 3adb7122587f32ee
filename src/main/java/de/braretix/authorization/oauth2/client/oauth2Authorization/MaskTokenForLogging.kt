package de.braretix.authorization.oauth2.client.oauth2Authorization

import de.braretix.authorization.util.maskSecret

/**
 * A token as it may appear in a log: only its first characters, as maskSecret shows them.
 */
fun maskTokenForLogging(token: String?): String = token?.maskSecret() ?: "null"
