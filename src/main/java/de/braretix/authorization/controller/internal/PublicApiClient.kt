/*
 * Describes a client by its id, name, redirect URIs, grant types and scopes, and has no field for
 * a secret.
 */
package de.braretix.authorization.controller.internal

import de.braretix.authorization.oauth2.client.GrantType
import de.braretix.authorization.token.Scope

data class PublicApiClient(
    val clientId: String,
    val clientName: String,
    val redirectUris: Set<String>,
    val authorizationGrantTypes: Set<GrantType>,
    val scopes: Set<Scope>
)
