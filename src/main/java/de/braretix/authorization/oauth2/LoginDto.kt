/*
 * Carries a username and password pair as one immutable value.
 */
package de.braretix.authorization.oauth2

data class LoginDto(
    val username: String,
    val password: String
)
