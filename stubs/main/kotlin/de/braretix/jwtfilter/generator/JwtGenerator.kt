// Stand-in for the company library de.braretix.jwtfilter, which no registry serves: written from the calls in src/.
// Tokens are JWE (RSA-OAEP-256 + A256GCM) encrypted to the configured public key, with the claims as payload.
package de.braretix.jwtfilter.generator

import de.braretix.jwtfilter.keys.JwtKeyLoadingException
import de.braretix.jwtfilter.keys.PublicKeyCache
import org.jose4j.jwe.ContentEncryptionAlgorithmIdentifiers
import org.jose4j.jwe.JsonWebEncryption
import org.jose4j.jwe.KeyManagementAlgorithmIdentifiers
import org.jose4j.jwt.JwtClaims
import org.jose4j.lang.JoseException

/** Collects the claims in place; each call returns the same builder. */
class JwtClaimsBuilder {
    internal val claims = JwtClaims()

    fun withSubject(subject: String) = apply { claims.subject = subject }

    fun withLifetime(minutes: Long) = apply { claims.setExpirationTimeMinutesInTheFuture(minutes.toFloat()) }

    fun withCustomClaim(name: String, value: String) = apply { claims.setClaim(name, value) }
}

class JwtGenerator internal constructor(private val keys: PublicKeyCache) {
    @Throws(JoseException::class, JwtKeyLoadingException::class)
    fun generateJWT(claimsBuilder: JwtClaimsBuilder): String {
        val jwe = JsonWebEncryption()
        jwe.payload = claimsBuilder.claims.also { it.setIssuedAtToNow() }.toJson()
        jwe.algorithmHeaderValue = KeyManagementAlgorithmIdentifiers.RSA_OAEP_256
        jwe.encryptionMethodHeaderParameter = ContentEncryptionAlgorithmIdentifiers.AES_256_GCM
        jwe.key = keys.publicKey()
        return jwe.compactSerialization
    }
}

object JwtGenerators {
    fun createEncryptedJwtGenerator(keys: PublicKeyCache) = JwtGenerator(keys)
}
