/*
 * Creates the JWT generator and verifier beans for encrypted tokens. Both beans share one
 * `PublicKeyCache`, whose key suppliers read base64-encoded private and public keys from the
 * Spring `Environment` and decode them to bytes. An unset property gives an empty `Optional`
 * instead of failing.
 */
package de.braretix.authorization.config

import de.braretix.jwtfilter.generator.JwtGenerator
import de.braretix.jwtfilter.generator.JwtGenerators
import de.braretix.jwtfilter.keys.PublicKeyCache
import de.braretix.jwtfilter.verifier.JwtVerifier
import de.braretix.jwtfilter.verifier.JwtVerifiers

import java.util.Base64
import java.util.Optional

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.core.env.Environment

@Configuration
class JwtConfiguration(environment: Environment) {

    /**
     * The lambdas read the properties only when the cache invokes them, not at construction.
     * Malformed base64 makes `decode` throw `IllegalArgumentException` at that point.
     */
    private val publicKeyCache = PublicKeyCache(
        { Optional.ofNullable(environment.getProperty(ENVIRONMENT_KEY_FOR_JWT_PRIVATE_KEY)).map(::base64Decode) },
        { Optional.ofNullable(environment.getProperty(ENVIRONMENT_KEY_FOR_JWT_PUBLIC_KEY)).map(::base64Decode) },
    )

    /**
     * The generator and the verifier receive the same cache instance, so both use the same key
     * pair.
     */
    @Bean
    internal fun jwtGenerator(): JwtGenerator =
        JwtGenerators.createEncryptedJwtGenerator(publicKeyCache)

    @Bean
    internal fun jwtVerifier(): JwtVerifier =
        JwtVerifiers.createEncryptedTokenVerifier(publicKeyCache)

    companion object {
        private const val ENVIRONMENT_KEY_FOR_JWT_PUBLIC_KEY = "just.common.jwt.publicKey"
        private const val ENVIRONMENT_KEY_FOR_JWT_PRIVATE_KEY = "just.common.jwt.privateKey"
        const val DEFAULT_LIFETIME = 120L

        private fun base64Decode(base64Key: String) = Base64.getDecoder().decode(base64Key)
    }
}
