/*
 * Carries a public API client's id and secret together with its name, redirect URIs, grant types
 * and scopes.
 */
package de.braretix.authorization.controller

import de.braretix.authorization.oauth2.client.GrantType
import de.braretix.authorization.token.Scope

/**
 * Being a data class, equality compares all six properties.
 */
data class PublicApiClientCreateResponse(
    val clientId: String,
    val clientSecret: String,
    val clientName: String,
    val redirectUris: Set<String>,
    val authorizationGrantTypes: Set<GrantType>,
    val scopes: Set<Scope>
)
