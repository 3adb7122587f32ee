/*
 * Turns a token request with grant_type password into an OAuth2PasswordGrantAuthenticationToken.
 * The token carries the body's username, password and space-separated scopes, plus the
 * authentication already in the security context as the client principal. It returns null so other
 * converters can handle the request when the grant type differs or no authentication is present.
 */
package de.braretix.authorization.oauth2.passwordGrant

import jakarta.servlet.http.HttpServletRequest
import org.springframework.security.core.Authentication
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.oauth2.core.AuthorizationGrantType
import org.springframework.security.oauth2.core.OAuth2AuthenticationException
import org.springframework.security.oauth2.core.OAuth2ErrorCodes
import org.springframework.security.oauth2.core.endpoint.OAuth2ParameterNames
import org.springframework.security.web.authentication.AuthenticationConverter
import org.springframework.util.LinkedMultiValueMap
import org.springframework.util.MultiValueMap
import org.springframework.util.StringUtils

class OAuth2PasswordGrantAuthenticationConverter : AuthenticationConverter {
    override fun convert(request: HttpServletRequest): Authentication? {
        // grant_type (REQUIRED)
        val grantType =
            request.getParameter(
                OAuth2ParameterNames.GRANT_TYPE,
            )
        // A missing grant_type parameter is null, which never equals the constant, so such
        // requests also yield null.
        if (!PASSWORD_GRANT_TYPE.value.equals(grantType)) {
            return null
        }

        // The client principal is read from the current SecurityContext, so an authentication must
        // already be stored there before convert runs.
        val clientPrincipal =
            SecurityContextHolder.getContext().authentication ?: return null

        val parameters = getFormParameters(request)

        // scope (OPTIONAL)
        val scope = parameters.getFirst(OAuth2ParameterNames.SCOPE)
        // Splits on single spaces and drops only trailing empty parts: "read write " gives {read,
        // write}, and a missing scope gives an empty set.
        val scopes: Set<String> = scope?.split(" ")?.dropLastWhile { it.isEmpty() }?.toSet() ?: emptySet()

        // A missing username or password in the body fails with invalid_request instead of
        // returning null.
        return OAuth2PasswordGrantAuthenticationToken(
            parameters.getFirst("username") ?: throw OAuth2AuthenticationException(OAuth2ErrorCodes.INVALID_REQUEST),
            parameters.getFirst("password") ?: throw OAuth2AuthenticationException(OAuth2ErrorCodes.INVALID_REQUEST),
            clientPrincipal,
            scopes = scopes,
        )
    }

    companion object {
        val PASSWORD_GRANT_TYPE: AuthorizationGrantType = AuthorizationGrantType("password")

        // Collects only parameters from the request body, skipping those that appear in the query string
        private fun getFormParameters(request: HttpServletRequest): MultiValueMap<String, String> {
            val parameterMap = request.getParameterMap()
            val parameters: MultiValueMap<String, String> = LinkedMultiValueMap()
            for ((key, values) in parameterMap) {
                val queryString =
                    if (StringUtils.hasText(request.getQueryString()))
                        request.getQueryString()
                    else
                        ""
                // This is a substring match on the raw query string, so query "ab=1" excludes body
                // keys ab, a and b alike.
                if (queryString.contains(key)) {
                    continue
                }
                if (values.isNotEmpty()) {
                    for (value in values) {
                        parameters.add(key, value)
                    }
                }
            }
            return parameters
        }
    }
}
