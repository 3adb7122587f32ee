// Stand-in for the company library de.braretix.jwtfilter, which no registry serves: written from the calls in src/.
// Keys are RSA: the private key Base64 PKCS#8 DER, the public key Base64 X.509 (SubjectPublicKeyInfo) DER.
package de.braretix.jwtfilter.keys

import java.security.KeyFactory
import java.security.PrivateKey
import java.security.PublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Optional

class JwtKeyLoadingException(message: String, cause: Throwable? = null) : Exception(message, cause)

/** Loads the key pair from its suppliers (private first) once; a missing or bad key throws JwtKeyLoadingException. */
class PublicKeyCache(
    private val privateKeySupplier: () -> Optional<ByteArray>,
    private val publicKeySupplier: () -> Optional<ByteArray>,
) {
    private val cachedPrivateKey by lazy { load(privateKeySupplier, "private") { generatePrivate(PKCS8EncodedKeySpec(it)) } }
    private val cachedPublicKey by lazy { load(publicKeySupplier, "public") { generatePublic(X509EncodedKeySpec(it)) } }

    @Throws(JwtKeyLoadingException::class)
    fun privateKey(): PrivateKey = cachedPrivateKey

    @Throws(JwtKeyLoadingException::class)
    fun publicKey(): PublicKey = cachedPublicKey

    private fun <T> load(supplier: () -> Optional<ByteArray>, name: String, parse: KeyFactory.(ByteArray) -> T): T {
        val bytes = supplier().orElseThrow { JwtKeyLoadingException("No $name JWT key configured") }
        return try {
            KeyFactory.getInstance("RSA").parse(bytes)
        } catch (e: Exception) {
            throw JwtKeyLoadingException("Invalid $name JWT key", e)
        }
    }
}
