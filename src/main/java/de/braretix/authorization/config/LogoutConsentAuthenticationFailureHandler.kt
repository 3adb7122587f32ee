/*
 * Handles a failed OIDC logout by saving what the request asked for and redirecting to the logout
 * consent page. For an OAuth2 failure, the id_token_hint is looked up as an id token to find the
 * relying party's authorization and, from it, the registered client. The requested post-logout
 * redirect URI is kept only if that client lists it. These values and the error code go into a
 * serializable PendingLogoutRequest stored in the session before the redirect. Any other exception
 * ends in a plain 400 with no session change.
 */
package de.braretix.authorization.config

import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import org.slf4j.LoggerFactory
import org.springframework.http.HttpStatus
import org.springframework.security.core.AuthenticationException
import org.springframework.security.oauth2.core.OAuth2AuthenticationException
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService
import org.springframework.security.oauth2.server.authorization.OAuth2TokenType
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository
import org.springframework.security.web.DefaultRedirectStrategy
import org.springframework.security.web.authentication.AuthenticationFailureHandler
import java.io.Serializable

class LogoutConsentAuthenticationFailureHandler(
    private val authorizationService: OAuth2AuthorizationService,
    private val registeredClientRepository: RegisteredClientRepository,
) : AuthenticationFailureHandler {
    /**
     * Serializable because it is stored as a session attribute; any field may be null, e.g.
     * without an id_token_hint the client id, authorization id, redirect URI and state are all
     * null.
     */
    data class PendingLogoutRequest(
        val clientId: String?,
        val rpAuthorizationId: String?,
        val postLogoutRedirectUri: String?,
        val state: String?,
        val errorCode: String?,
    ) : Serializable {
        companion object {
            private const val serialVersionUID = 1L
        }
    }

    private val redirectStrategy = DefaultRedirectStrategy()

    override fun onAuthenticationFailure(
        request: HttpServletRequest,
        response: HttpServletResponse,
        exception: AuthenticationException,
    ) {
        // Only OAuth2 failures carry an error code to record, so anything else gets a bare 400 and
        // no redirect.
        if (exception !is OAuth2AuthenticationException) {
            LOG.warn("Unexpected error during oidc logout", exception)
            response.sendError(HttpStatus.BAD_REQUEST.value(), HttpStatus.BAD_REQUEST.reasonPhrase)
            return
        }

        // A missing hint or an unknown token leaves rpAuthorization null, which nulls the client
        // and the redirect URI below.
        val rpAuthorization = this.resolveAuthorization(request.getParameter(ID_TOKEN_HINT))
        val registeredClient =
            rpAuthorization?.let {
                this.registeredClientRepository.findById(it.registeredClientId)
            }
        val postLogoutRedirectUri =
            this.validatePostLogoutRedirectUri(
                registeredClient = registeredClient,
                requestedRedirectUri = request.getParameter(POST_LOGOUT_REDIRECT_URI),
            )
        val pendingLogoutRequest =
            PendingLogoutRequest(
                clientId = registeredClient?.clientId,
                rpAuthorizationId = rpAuthorization?.id,
                postLogoutRedirectUri = postLogoutRedirectUri,
                state = request.getParameter("state").takeIf { postLogoutRedirectUri != null },
                errorCode = exception.error.errorCode,
            )
        // getSession(true) creates a session if none exists, so the pending request survives the
        // redirect.
        request.getSession(true).setAttribute(PENDING_LOGOUT_REQUEST_ATTRIBUTE, pendingLogoutRequest)

        this.redirectStrategy.sendRedirect(request, response, LOGOUT_CONSENT_PAGE)
    }

    private fun resolveAuthorization(idTokenHint: String?): OAuth2Authorization? {
        // A null or blank hint skips the token lookup entirely.
        if (idTokenHint.isNullOrBlank()) {
            return null
        }

        return this.authorizationService.findByToken(idTokenHint, ID_TOKEN_TOKEN_TYPE)
    }

    private fun validatePostLogoutRedirectUri(
        registeredClient: RegisteredClient?,
        requestedRedirectUri: String?,
    ): String? {
        if (registeredClient == null || requestedRedirectUri.isNullOrBlank()) {
            return null
        }

        // The URI must exactly match one of the client's registered post-logout URIs; an unlisted
        // URI yields null rather than an error.
        return requestedRedirectUri.takeIf(registeredClient.postLogoutRedirectUris::contains)
    }

    companion object {
        const val LOGOUT_CONSENT_PAGE: String = "/logout/consent"
        const val PENDING_LOGOUT_REQUEST_ATTRIBUTE: String = "JUST_PENDING_LOGOUT_REQUEST"

        private const val ID_TOKEN_HINT = "id_token_hint"
        private const val POST_LOGOUT_REDIRECT_URI = "post_logout_redirect_uri"

        private val ID_TOKEN_TOKEN_TYPE: OAuth2TokenType = OAuth2TokenType("id_token")

        private val LOG = LoggerFactory.getLogger(LogoutConsentAuthenticationFailureHandler::class.java)
    }
}
