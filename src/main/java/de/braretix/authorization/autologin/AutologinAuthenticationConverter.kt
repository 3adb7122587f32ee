/*
 * Turns a GET request under /autologin/ into an AutologinAuthenticationToken that carries the rest
 * of the path, or returns null when the request doesn't qualify.
 */
package de.braretix.authorization.autologin

import jakarta.servlet.http.HttpServletRequest
import org.springframework.http.HttpMethod
import org.springframework.security.web.authentication.AuthenticationConverter
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher
import org.springframework.security.web.util.matcher.RequestMatcher

class AutologinAuthenticationConverter: AuthenticationConverter {
    /**
     * The {*path} variable captures the rest of the URL including its leading slash, which is why
     * it is stripped below.
     */
    private val matcher = PathPatternRequestMatcher.withDefaults().matcher(HttpMethod.GET, "/autologin/{*path}")

    override fun convert(request: HttpServletRequest): AutologinAuthenticationToken? {
        // A null at any step (no match, no variable, or a path failing the format check) yields no
        // token.
        return matcher.matcher(request).takeIf(RequestMatcher.MatchResult::isMatch)
            ?.variables?.get("path")?.removePrefix("/")?.takeIf(AutologinConfigService::isPathFormatValid)
            ?.let { AutologinAuthenticationToken(it) }
    }
}
