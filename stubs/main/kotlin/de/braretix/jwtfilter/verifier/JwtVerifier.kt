// Stand-in for the company library de.braretix.jwtfilter, which no registry serves: written from the calls in src/.
// Decrypts the JWE made by JwtGenerator with the configured private key; expiry is always required and checked.
package de.braretix.jwtfilter.verifier

import de.braretix.jwtfilter.keys.JwtKeyLoadingException
import de.braretix.jwtfilter.keys.PublicKeyCache
import org.jose4j.jwt.JwtClaims
import org.jose4j.jwt.consumer.InvalidJwtException
import org.jose4j.jwt.consumer.JwtConsumerBuilder

class JwtVerificationConstraintBuilder {
    internal var requireSubject = false

    fun withRequireSubject() = apply { requireSubject = true }
}

class JwtVerifier internal constructor(private val keys: PublicKeyCache) {
    @Throws(JwtKeyLoadingException::class, InvalidJwtException::class)
    fun verify(constraints: JwtVerificationConstraintBuilder, token: String): JwtClaims {
        val builder = JwtConsumerBuilder()
            .setDecryptionKey(keys.privateKey())
            .setEnableRequireEncryption()
            .setDisableRequireSignature()
            .setRequireExpirationTime()
        if (constraints.requireSubject) builder.setRequireSubject()
        return builder.build().processToClaims(token)
    }
}

object JwtVerifiers {
    fun createEncryptedTokenVerifier(keys: PublicKeyCache) = JwtVerifier(keys)
}
