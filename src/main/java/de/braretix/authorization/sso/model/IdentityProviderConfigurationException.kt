package de.braretix.authorization.sso.model

import org.springframework.http.HttpStatus

/**
 * Answered by SingleSignOnController as an ApiErrorResponse with this status.
 */
class IdentityProviderConfigurationException(
    val status: HttpStatus,
    val errorCode: IdentityProviderErrorCode,
    override val message: String,
) : RuntimeException(message)
