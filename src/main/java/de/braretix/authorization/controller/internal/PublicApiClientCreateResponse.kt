/*
 * Has the same client fields as PublicApiClient plus clientSecret, making it the only type shown
 * here that can carry a secret back to the caller.
 */
package de.braretix.authorization.controller.internal

import de.braretix.authorization.oauth2.client.GrantType
import de.braretix.authorization.token.Scope

data class PublicApiClientCreateResponse(
    val clientId: String,
    val clientSecret: String,
    val clientName: String,
    val redirectUris: Set<String>,
    val authorizationGrantTypes: Set<GrantType>,
    val scopes: Set<Scope>
)
