/*
 * Holds the settings for a new client but no clientId or secret, so a caller cannot set either
 * through this type.
 */
package de.braretix.authorization.controller.internal

import de.braretix.authorization.oauth2.client.GrantType
import de.braretix.authorization.token.Scope

data class PublicApiClientCreateRequest(
    val clientName: String,
    val redirectUris: Set<String>,
    val authorizationGrantTypes: Set<GrantType>,
    val scopes: Set<Scope>
)
