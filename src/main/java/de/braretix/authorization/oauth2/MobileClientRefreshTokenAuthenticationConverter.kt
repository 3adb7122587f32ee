package de.braretix.authorization.oauth2

import de.braretix.authorization.config.JustOauthClients
import jakarta.servlet.http.HttpServletRequest
import org.springframework.security.core.Authentication
import org.springframework.security.oauth2.core.AuthorizationGrantType
import org.springframework.security.oauth2.core.endpoint.OAuth2ParameterNames
import org.springframework.security.web.authentication.AuthenticationConverter

/**
 * The MobileClientRefreshTokenAuthenticationConverter class is responsible for converting HTTP requests into an authentication
 * data structure for handling refresh token requests specifically from mobile clients.
 *
 * This class implements the AuthenticationConverter interface and intercepts HTTP requests, checking if they are refresh token
 * requests initiated by mobile clients. If an applicable request is found, it extracts relevant information and creates a
 * MobileClientRefreshTokenAuthenticationToken.
 */
class MobileClientRefreshTokenAuthenticationConverter : AuthenticationConverter {
    override fun convert(request: HttpServletRequest): Authentication? {
        val grantType: String? = request.getParameter(OAuth2ParameterNames.GRANT_TYPE)
        val clientId: String? = request.getParameter(OAuth2ParameterNames.CLIENT_ID)
        // Both conditions must hold: a refresh_token grant and a client id listed in
        // MOBILE_CLIENT_IDS. The token carries only the client id.
        if (AuthorizationGrantType.REFRESH_TOKEN.value == grantType) {
            if (clientId != null && !clientId.isBlank() && JustOauthClients.MOBILE_CLIENT_IDS.contains(clientId)) {
                return MobileClientRefreshTokenAuthenticationToken(clientId)
            }
        }
        // Returning null signals that this request is not handled here, so other converters get
        // their turn.
        return null

    }
}
