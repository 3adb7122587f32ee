/*
 * Carries a client's new name, redirect URIs, grant types and scopes.
 */
package de.braretix.authorization.controller

import de.braretix.authorization.oauth2.client.GrantType
import de.braretix.authorization.token.Scope

data class PublicApiClientUpdateRequest(
    val clientName: String,
    val redirectUris: Set<String>? = null,
    val authorizationGrantTypes: Set<GrantType>,
    val scopes: Set<Scope>
)
