/*
 * Maps grant_type strings to Spring Security grant types for the supported OAuth2 flows. Each
 * entry pairs a grant type with its own string value, and the companion lookup turns an incoming
 * string back into an entry.
 */
package de.braretix.authorization.oauth2.client

import de.braretix.authorization.oauth2.passwordGrant.OAuth2PasswordGrantAuthenticationConverter
import org.springframework.security.oauth2.core.AuthorizationGrantType

/**
 * value is the grant_type string; authorizationGrantType is the entry's own grant type.
 */
enum class GrantType(
    val value: String,
    val authorizationGrantType: AuthorizationGrantType,
) {
    AUTHORIZATION_CODE(
        AuthorizationGrantType.AUTHORIZATION_CODE.getValue(),
        AuthorizationGrantType.AUTHORIZATION_CODE
    ),
    REFRESH_TOKEN(
        AuthorizationGrantType.REFRESH_TOKEN.getValue(),
        AuthorizationGrantType.REFRESH_TOKEN
    ),
    CLIENT_CREDENTIALS(
        AuthorizationGrantType.CLIENT_CREDENTIALS.getValue(),
        AuthorizationGrantType.CLIENT_CREDENTIALS
    ),
    /**
     * Unlike the other entries, this one takes its grant type from the password grant converter's
     * constant rather than from AuthorizationGrantType.
     */
    PASSWORD(
        OAuth2PasswordGrantAuthenticationConverter.PASSWORD_GRANT_TYPE.getValue(),
        OAuth2PasswordGrantAuthenticationConverter.PASSWORD_GRANT_TYPE
    ),
    JWT_BEARER(
        AuthorizationGrantType.JWT_BEARER.getValue(),
        AuthorizationGrantType.JWT_BEARER
    ),
    DEVICE_CODE(
        AuthorizationGrantType.DEVICE_CODE.getValue(),
        AuthorizationGrantType.DEVICE_CODE
    ),
    TOKEN_EXCHANGE(
        AuthorizationGrantType.TOKEN_EXCHANGE.getValue(),
        AuthorizationGrantType.TOKEN_EXCHANGE
    );

    companion object {
        /**
         * Compares value exactly, case included, against each entry in declaration order; for
         * example "client_credentials" returns CLIENT_CREDENTIALS, while an unknown or differently
         * cased string throws IllegalArgumentException.
         */
        fun getEnumFromValue(value: String): GrantType {
            return entries.find { grantType -> grantType.value == value }
                ?: throw IllegalArgumentException("Unknown value $value")
        }

    }
}
