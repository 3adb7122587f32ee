/*
 * Carries the fields a caller supplies to create a public API client, and the client id is not
 * among them.
 */
package de.braretix.authorization.controller

import de.braretix.authorization.oauth2.client.GrantType
import de.braretix.authorization.token.Scope

data class PublicApiClientCreateRequest(
    val clientName: String,
    val redirectUris: Set<String>,
    val authorizationGrantTypes: Set<GrantType>,
    val scopes: Set<Scope>,
)
