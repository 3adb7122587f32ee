/*
 * Issues and checks signed JWTs that tie a device to one profile by putting the profile id in the
 * subject claim. Issuing sets the subject and a lifetime, and checking verifies the token,
 * requires a subject and compares it with the expected profile. Key, verification and claim errors
 * are caught, so issuing returns null and checking returns false instead of throwing.
 */
package de.braretix.authorization.trusteddevice

import de.braretix.authorization.id.ProfileId
import de.braretix.jwtfilter.generator.JwtClaimsBuilder
import de.braretix.jwtfilter.generator.JwtGenerator
import de.braretix.jwtfilter.keys.JwtKeyLoadingException
import de.braretix.jwtfilter.verifier.JwtVerificationConstraintBuilder
import de.braretix.jwtfilter.verifier.JwtVerifier

import java.time.Duration

import org.jose4j.jwt.MalformedClaimException
import org.jose4j.jwt.consumer.InvalidJwtException
import org.jose4j.lang.JoseException
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Service

@Service
class TrustedDeviceTokenService(
    private val jwtVerifier: JwtVerifier,
    private val jwtGenerator: JwtGenerator,
) {
    fun isTokenValidForUser(trustedDeviceToken: String, profileId: ProfileId): Boolean {
        // Without a required subject there would be no owner to compare, so subject-less tokens
        // are rejected during verification.
        val constraintBuilder = JwtVerificationConstraintBuilder().withRequireSubject()
        try {
            val claims = jwtVerifier.verify(constraintBuilder, trustedDeviceToken)
            val tokenOwner = ProfileId.fromString(claims.subject)
            // A token that is valid but was issued for another profile is refused.
            return profileId == tokenOwner
        } catch (e: JwtKeyLoadingException) {
            LOG.error(
                "Could not load keys to verify trusted-device tokens. This should never happen...",
                e
            )
            // A key loading failure is logged and the device is treated as untrusted.
            return false
        } catch (e: InvalidJwtException) {
            return false
        } catch (e: MalformedClaimException) {
            return false
        } catch (e: NullPointerException) {
            return false
        }
    }

    fun issueToken(profileId: ProfileId, lifetime: Duration): String? {
        try {
            val claimsBuilder =
                JwtClaimsBuilder().withSubject(profileId.toString()).withLifetime(lifetime.toMinutes())
            return jwtGenerator.generateJWT(claimsBuilder)
        } catch (e: JwtKeyLoadingException) {
            LOG.error("Failed to create JWT for device cookie:", e)
        } catch (e: JoseException) {
            LOG.error("Failed to create JWT for device cookie:", e)
        }
        // Reached only after a logged generation error, so callers must handle a missing token.
        return null
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(TrustedDeviceTokenService::class.java)
    }
}
