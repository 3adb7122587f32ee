/*
 * Resolves controller parameters of type JustAuthorizationContext from the current Spring Security
 * authentication. resolveArgument reads the authentication from SecurityContextHolder and
 * dispatches on its runtime type to one of three conversion extensions. Each conversion builds a
 * context that shares the resolver's permission connector, so later permission checks on the
 * context go through it. A missing or unrecognised authentication ends in UnauthorizedException,
 * and a session token whose principal is not a JustUser does too.
 */
package de.braretix.authorization.config

import de.braretix.authorization.connector.PermissionConnector
import de.braretix.authorization.controller.UnauthorizedException
import de.braretix.authorization.id.LoginId
import de.braretix.authorization.id.ProfileId
import de.braretix.authorization.id.TenantId
import de.braretix.authorization.oauth2.JustUser
import de.braretix.authorization.token.LOGIN_ID
import de.braretix.authorization.token.SHOWROOM_CLAIM
import de.braretix.jwtfilter.JwtAuthenticationToken
import org.slf4j.LoggerFactory
import org.springframework.core.MethodParameter
import org.springframework.security.authentication.RememberMeAuthenticationToken
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.web.bind.support.WebDataBinderFactory
import org.springframework.web.context.request.NativeWebRequest
import org.springframework.web.method.support.HandlerMethodArgumentResolver
import org.springframework.web.method.support.ModelAndViewContainer

class AuthorizationContextResolver(private val permissionConnector: PermissionConnector) : HandlerMethodArgumentResolver {

    companion object {
        private val LOG = LoggerFactory.getLogger(AuthorizationContextResolver::class.java)

        /**
         * The JWT principal string is parsed as the profile ID.
         */
        private fun JwtAuthenticationToken.getProfileId(): ProfileId = ProfileId.fromString(principal)

        /**
         * Unlike its sibling helpers this one is public; it reads the tenant claim under
         * TenantId.jsonKey and parses its string form, returning null when the claim is absent.
         */
        fun JwtAuthenticationToken.getTenantId(): TenantId? = customJwtClaims[TenantId.jsonKey]?.let { TenantId.fromString(it.toString()) }
        private fun JwtAuthenticationToken.getLoginId(): LoginId? = customJwtClaims[LOGIN_ID]?.let { LoginId.fromString(it.toString()) }

        private fun JwtAuthenticationToken.toAuthorizationContext(permissionConnector: PermissionConnector): JustAuthorizationContext {
            // A missing claim gives null, and null.toBoolean() is false, so only a claim whose
            // string form is "true", ignoring case, marks a showroom login.
            val showroomLogin = customJwtClaims[SHOWROOM_CLAIM]?.toString().toBoolean()
            return JustAuthorizationContext(getProfileId(), getTenantId(), getLoginId(), showroomLogin, permissionConnector)
        }

        /**
         * Remember-me logins carry no login ID and leave the showroom flag at the constructor's
         * default.
         */
        private fun RememberMeAuthenticationToken.toAuthorizationContext(permissionConnector: PermissionConnector): JustAuthorizationContext {
            val user = principal
            if(user is JustUser) {
                return JustAuthorizationContext(user.profileId, user.tenantId,null, permissionConnector = permissionConnector)
            }
            throw UnauthorizedException("RememberMeAuthenticationToken must contain a JustUser")
        }

        /**
         * Same conversion as for remember-me tokens: only a JustUser principal is accepted.
         */
        private fun UsernamePasswordAuthenticationToken.toAuthorizationContext(permissionConnector: PermissionConnector): JustAuthorizationContext {
            val user = principal
            if(user is JustUser) {
                return JustAuthorizationContext(user.profileId, user.tenantId,null, permissionConnector = permissionConnector)
            }
            throw UnauthorizedException("UsernamePasswordAuthenticationToken must contain a JustUser")
        }
    }

    /**
     * Compares exact classes, so a parameter declared as a supertype or subtype of
     * JustAuthorizationContext is not resolved here.
     */
    override fun supportsParameter(parameter: MethodParameter): Boolean {
        return JustAuthorizationContext::class.java == parameter.parameterType
    }

    override fun resolveArgument(
        parameter: MethodParameter,
        mavContainer: ModelAndViewContainer?,
        webRequest: NativeWebRequest,
        binderFactory: WebDataBinderFactory?,
    ): JustAuthorizationContext {
        // A null authentication is rejected before the type dispatch.
        return when(val auth = SecurityContextHolder.getContext().authentication
            ?: throw UnauthorizedException("You must be logged in to perform this request.")) {
            is JwtAuthenticationToken -> auth.toAuthorizationContext(permissionConnector)
            is RememberMeAuthenticationToken -> auth.toAuthorizationContext(permissionConnector)
            is UsernamePasswordAuthenticationToken -> auth.toAuthorizationContext(permissionConnector)
            else -> {
                // The class name is logged for diagnosis, while the exception is thrown without a
                // message argument.
                LOG.warn("We received an unknown authentication type: " + auth.javaClass.name)
                throw UnauthorizedException()
            }
        }
    }
}
