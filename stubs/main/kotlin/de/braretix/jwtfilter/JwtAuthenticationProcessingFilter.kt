// Stand-in for the company library de.braretix.jwtfilter, which no registry serves: written from the calls in src/.
// The token is read from the "just-token" header (what the gateway and InternalRestClientConfig pass on) and, on the
// paths given to applyRequireCookieVerificationMatcher, only from the "just-id" cookie that JWTService writes.
// JWTService writes the subject as the bare profile number, TrustedDeviceTokenService as "PROFILE,n", and the code
// reading the principal parses "PROFILE,n": this token is where they meet, so a bare number is exposed as "PROFILE,n".
package de.braretix.jwtfilter

import de.braretix.jwtfilter.verifier.JwtVerificationConstraintBuilder
import de.braretix.jwtfilter.verifier.JwtVerifier
import jakarta.servlet.Filter
import jakarta.servlet.FilterChain
import jakarta.servlet.ServletRequest
import jakarta.servlet.ServletResponse
import jakarta.servlet.http.HttpServletRequest
import org.jose4j.jwt.ReservedClaimNames
import org.slf4j.LoggerFactory
import org.springframework.security.authentication.AbstractAuthenticationToken
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.web.util.matcher.RequestMatcher

class JwtAuthenticationToken(
    private val subject: String,
    val customJwtClaims: Map<String, Any?>,
) : AbstractAuthenticationToken(emptyList()) {
    init {
        isAuthenticated = true
    }

    override fun getPrincipal(): String = subject.toLongOrNull()?.let { "PROFILE,$it" } ?: subject

    override fun getCredentials(): Any? = null
}

open class JwtAuthenticationProcessingFilter(private val jwtVerifier: JwtVerifier) : Filter {
    private var requireCookieMatcher: RequestMatcher? = null

    fun applyRequireCookieVerificationMatcher(matcher: RequestMatcher): JwtAuthenticationProcessingFilter =
        apply { requireCookieMatcher = matcher }

    override fun doFilter(req: ServletRequest, res: ServletResponse, chain: FilterChain) {
        val http = req as HttpServletRequest
        val token = if (requireCookieMatcher?.matches(http) == true) {
            http.cookies?.firstOrNull { it.name == COOKIE_NAME }?.value
        } else {
            http.getHeader(HEADER_NAME)
        }
        if (!token.isNullOrBlank()) {
            try {
                val claims = jwtVerifier.verify(JwtVerificationConstraintBuilder().withRequireSubject(), token)
                val context = SecurityContextHolder.createEmptyContext()
                context.authentication = JwtAuthenticationToken(
                    claims.subject,
                    claims.getClaimsMap(ReservedClaimNames.INITIAL_REGISTERED_CLAIM_NAMES),
                )
                SecurityContextHolder.setContext(context)
            } catch (e: Exception) {
                LOG.debug("Rejected JWT: {}", e.message)
            }
        }
        chain.doFilter(req, res)
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(JwtAuthenticationProcessingFilter::class.java)
        const val COOKIE_NAME = "just-id"
        const val HEADER_NAME = "just-token"
    }
}
