/*
 * An authentication exception annotated to produce HTTP 401. It uses a generic message when no
 * message is given.
 */
package de.braretix.authorization.controller

import org.springframework.http.HttpStatus
import org.springframework.security.core.AuthenticationException
import org.springframework.web.bind.annotation.ResponseStatus

@ResponseStatus(HttpStatus.UNAUTHORIZED)
class UnauthorizedException(msg: String = "An error occurred authorizing your request.") :
    AuthenticationException(msg)
