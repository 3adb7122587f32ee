/*
 * Builds signed login JWTs from an authorization context and delivers them as a secure, HTTP-only
 * session cookie. createLoginJWT is the single path into the generator. It sets the lifetime and
 * the subject from the profile id, and adds tenant, login and showroom claims only when they are
 * present. Signing and key-loading failures are rethrown as JwtConfigurationException. The
 * companion also holds a prebuilt cookie with the same name and path for clearing the login
 * cookie.
 */
package de.braretix.authorization.token

import de.braretix.authorization.config.JustAuthorizationContext
import de.braretix.authorization.id.LoginId
import de.braretix.authorization.id.ProfileId
import de.braretix.authorization.id.TenantId
import de.braretix.jwtfilter.generator.JwtClaimsBuilder
import de.braretix.jwtfilter.generator.JwtGenerator
import de.braretix.jwtfilter.keys.JwtKeyLoadingException

import jakarta.servlet.http.Cookie
import jakarta.servlet.http.HttpServletResponse

import java.time.Duration

import org.jose4j.lang.JoseException
import org.springframework.beans.factory.annotation.Value
import org.springframework.http.HttpHeaders
import org.springframework.http.ResponseCookie
import org.springframework.stereotype.Service

const val LOGIN_ID = "login_id"
const val SHOWROOM_CLAIM = "showroom"

@Service
class JWTService(
    @Value("\${just.auth.jwtLifetime}") private val jwtLifetime: Duration,
    private val jwtGenerator: JwtGenerator
) {

    fun createJwt(authContext: JustAuthorizationContext): String {
        with(authContext) {
            // Only this path passes the showroom flag. addJwtForNewTenant leaves it at the default
            // false, so a tenant-switch token never carries the showroom claim.
            return createLoginJWT(profileId, tenantId, loginId, jwtLifetime, isShowroomLogin)
        }
    }

    private fun createLoginJWT(
        profileId: ProfileId,
        tenantId: TenantId?,
        loginId: LoginId?,
        lifetime: Duration,
        isShowroomLogin: Boolean = false
    ): String {
        // toMinutes truncates, so a 90-second lifetime becomes 1 minute and anything under 60
        // seconds becomes 0.
        val claimsBuilder = JwtClaimsBuilder()
            .withLifetime(lifetime.toMinutes())
            .withSubject(profileId.value.toLong().toString())
        // Inside apply, toString refers to the id, not to the builder.
        tenantId?.apply { claimsBuilder.withCustomClaim(TenantId.jsonKey, toString()) }
        loginId?.apply { claimsBuilder.withCustomClaim(LOGIN_ID, toString()) }
        if (isShowroomLogin) {
            claimsBuilder.withCustomClaim(SHOWROOM_CLAIM, "true")
        }

        return try {
            jwtGenerator.generateJWT(claimsBuilder)
        } catch (e: JoseException) {
            throw JwtConfigurationException(e)
        } catch (e: JwtKeyLoadingException) {
            throw JwtConfigurationException(e)
        }
    }

    private fun addCookie(jwtToken: String, response: HttpServletResponse) {
        val cookie = ResponseCookie.from(JUST_ID_COOKIE_NAME, jwtToken)
            .maxAge(-1)
            .secure(true)
            .httpOnly(true)
            .path("/")
            .build()
        response.addHeader(HttpHeaders.SET_COOKIE, cookie.toString())
    }

    fun addJwtForNewTenant(response: HttpServletResponse, authContext: JustAuthorizationContext, tenantId: TenantId) {
        // Destructuring takes only the context's first component, the profile id. requireNotNull
        // throws IllegalArgumentException if the context has no login id.
        val (profileId) = authContext
        val jwt = createLoginJWT(
            profileId, tenantId, requireNotNull(authContext.loginId), jwtLifetime
        )
        addCookie(jwt, response)
    }

    companion object {
        private const val JUST_ID_COOKIE_NAME = "just-id"

        private fun justIdClearingCookie(): Cookie {
            // Max age 0 tells the browser to drop the cookie at once. The path "/" matches the
            // path addCookie sets, which deletion needs.
            val cookie = Cookie(JUST_ID_COOKIE_NAME, null)
            cookie.path = "/"
            cookie.maxAge = 0
            cookie.secure = true
            return cookie
        }

        /**
         * One instance is shared by all callers, and servlet Cookie has setters, so callers must
         * not modify it.
         */
        val JUST_ID_CLEARING_COOKIE = justIdClearingCookie()
    }
}
