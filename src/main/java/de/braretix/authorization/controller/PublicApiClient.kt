/*
 * Describes a public API client as returned by the update and listing endpoints, with no secret
 * field.
 */
package de.braretix.authorization.controller

import de.braretix.authorization.oauth2.client.GrantType
import de.braretix.authorization.token.Scope

data class PublicApiClient(
    val clientId: String,
    val clientName: String,
    val redirectUris: Set<String>,
    val authorizationGrantTypes: Set<GrantType>,
    val scopes: Set<Scope>,
)
