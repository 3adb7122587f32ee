package de.braretix.authorization.token

import java.time.Instant

/**
 * Can be used as bearer JWT in "Authorization" header.
 * @param[token] The api token. When provided without an explizit Scope, access is defined by the current user right's
 * @param[scope] The max scope of this api-token. Can only be used to restrict access to a subset of the users rights
 */
data class ApiToken(val token: String, val expiresAt: Instant, val scope: Set<Scope>)
