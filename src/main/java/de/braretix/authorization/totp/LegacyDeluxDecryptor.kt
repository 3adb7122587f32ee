/*
 * Derives an AES key once, at construction, by running PBKDF2 over a password and a hex salt. Then
 * it decrypts hex strings whose first 16 bytes are the GCM IV and whose remainder is ciphertext
 * plus tag, and returns UTF-8 text. Every decrypt call shares one Cipher, locking it for each init
 * and doFinal pair.
 */
package de.braretix.authorization.totp

import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

import org.springframework.security.crypto.codec.Hex
import org.springframework.security.crypto.codec.Utf8

internal class LegacyDeluxDecryptor(password: String, salt: String) {
    companion object {
        private const val KEY_DERIVATION_ALGORITHM: String = "PBKDF2WithHmacSHA1"
        private const val CIPHER_ALGORITHM: String = "AES/GCM/NoPadding"
        private const val KEY_ALGORITHM: String = "AES"
        private const val LEGACY_PBKDF2_ITERATIONS: Int = 1024
        private const val KEY_LENGTH_BITS: Int = 256
        private const val IV_LENGTH_BYTES: Int = 16
        /**
         * Reuses the IV size, so 16 bytes times 8 gives a 128-bit tag.
         */
        private const val GCM_TAG_LENGTH_BITS: Int = IV_LENGTH_BYTES * 8
    }

    private val secretKey: SecretKeySpec
    private val decryptCipher: Cipher

    init {
        val secretKeyFactory: SecretKeyFactory = SecretKeyFactory.getInstance(KEY_DERIVATION_ALGORITHM)
        // The salt must be valid hex.
        val pbeKeySpec: PBEKeySpec = PBEKeySpec(password.toCharArray(), Hex.decode(salt), LEGACY_PBKDF2_ITERATIONS, KEY_LENGTH_BITS)
        this.secretKey = SecretKeySpec(secretKeyFactory.generateSecret(pbeKeySpec).encoded, KEY_ALGORITHM)
        this.decryptCipher = Cipher.getInstance(CIPHER_ALGORITHM)
    }

    fun decrypt(encryptedText: String): String {
        val encryptedBytes: ByteArray = Hex.decode(encryptedText)
        // The input must decode to at least 16 bytes, or copyOfRange throws.
        val iv: ByteArray = encryptedBytes.copyOfRange(0, IV_LENGTH_BYTES)
        val encryptedBytesWithoutIV: ByteArray = encryptedBytes.copyOfRange(IV_LENGTH_BYTES, encryptedBytes.size)

        // the cipher instance is shared, so init and doFinal must not interleave
        synchronized(decryptCipher) {
            decryptCipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv))
            // doFinal checks the GCM tag and throws AEADBadTagException on a wrong key or altered
            // data.
            return Utf8.decode(decryptCipher.doFinal(encryptedBytesWithoutIV))
        }
    }
}
