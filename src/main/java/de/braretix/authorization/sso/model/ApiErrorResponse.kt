/*
 * Pairs an IdentityProviderErrorCode with a message as an error body.
 */
package de.braretix.authorization.sso.model

data class ApiErrorResponse(
    val errorCode: IdentityProviderErrorCode,
    val message: String,
)
