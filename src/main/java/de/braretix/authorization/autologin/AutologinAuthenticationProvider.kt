/*
 * Authenticates autologin tokens by asking AutologinConfigService for the user bound to the
 * current request's tenant and the token's path. It returns that user as a pre-authenticated
 * token.
 */
package de.braretix.authorization.autologin

import de.braretix.authorization.util.CurrentRequest
import org.springframework.security.authentication.AuthenticationProvider
import org.springframework.security.core.Authentication
import org.springframework.security.core.AuthenticationException
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken
import org.springframework.stereotype.Component
import org.springframework.web.client.RestClientException

@Component
open class AutologinAuthenticationProvider(
    private val service: AutologinConfigService,
    private val currentRequest: CurrentRequest,
) : AuthenticationProvider {
    /**
     * Only the exact AutologinAuthenticationToken class is supported, not its subclasses.
     */
    override fun supports(authentication: Class<*>): Boolean = authentication == AutologinAuthenticationToken::class.java
    override fun authenticate(authentication: Authentication): Authentication? {
        // Returning null lets the manager try other providers.
        val autologinAuthenticationToken = authentication as? AutologinAuthenticationToken ?: return null
        try {
            val tenantId = currentRequest.tenantId ?: throw AutologinException("TenantId not found in request")
            // The service result becomes the principal, with no credentials and that result's own
            // authorities.
            return service
                .authenticate(tenantId, autologinAuthenticationToken.path)
                .let { PreAuthenticatedAuthenticationToken(it, null, it.authorities) }
        } catch (ex: AuthenticationException) {
            throw AutologinException("Autologin rejected", ex)
        } catch (ex: RestClientException) {
            throw AutologinException("error when trying autologin", ex)
        }
    }
}
