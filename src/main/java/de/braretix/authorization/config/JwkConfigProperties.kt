/*
 * Supplies the RSA signing key as a JWK source, built from Base64 key strings and a key ID read
 * from properties. At startup, if any of the three values is missing, a new RSA key pair and ID
 * are generated. They are stored through the config service, adopted locally and followed by a
 * refresh event. The refresh-scoped `jwkSource` bean decodes the strings into a single-key
 * immutable set, so key changes take effect only when the scope is refreshed and the bean is
 * rebuilt.
 */
package de.braretix.authorization.config

import com.nimbusds.jose.jwk.JWKSet
import com.nimbusds.jose.jwk.RSAKey
import com.nimbusds.jose.jwk.source.ImmutableJWKSet
import com.nimbusds.jose.jwk.source.JWKSource
import com.nimbusds.jose.proc.SecurityContext
import java.security.KeyFactory
import java.security.interfaces.RSAPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import org.springframework.beans.factory.InitializingBean
import org.springframework.beans.factory.annotation.Value
import org.springframework.cloud.context.config.annotation.RefreshScope
import org.springframework.cloud.endpoint.event.RefreshEvent
import org.springframework.context.ApplicationEventPublisher
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@RefreshScope
@Configuration
class JwkConfigProperties(
    @param:Value("\${just.auth.jwk.publicKey:}")
    @field:Value("\${just.auth.jwk.publicKey:}")
    var publicKeyString: String?,
    @param:Value("\${just.auth.jwk.privateKey:}")
    @field:Value("\${just.auth.jwk.privateKey:}")
    var privateKeyString: String?,
    @param:Value("\${just.auth.jwk.id:}")
    @field:Value("\${just.auth.jwk.id:}")
    var id: UUID?,
    val configService: ZookeeperConfigService,
    val eventPublisher: ApplicationEventPublisher
) : InitializingBean {

    /**
     * The `:` defaults make an unset property an empty string, so a missing key string counts as
     * invalid here.
     */
    private val isValid: Boolean
        get() = !publicKeyString.isNullOrEmpty() && !privateKeyString.isNullOrEmpty() && id != null

    override fun afterPropertiesSet() {
        if (!isValid) {
            // `encoded` yields X.509 bytes for the public key and PKCS#8 bytes for the RSA private
            // key. These are the formats `jwkSource` decodes.
            val generatedRsaKey = SecurityConfig.generateRsaKey()
            val privateKey = generatedRsaKey.private
            val publicKey = generatedRsaKey.public
            val keyId = UUID.randomUUID()
            val encoder = Base64.getEncoder()
            // Stored so that later property loads find all three values and skip generation.
            configService.store("/just/config/just/auth/jwk/publicKey", encoder.encodeToString(publicKey.encoded))
            configService.store("/just/config/just/auth/jwk/privateKey", encoder.encodeToString(privateKey.encoded))
            configService.store("/just/config/just/auth/jwk/id", keyId.toString())
            // A refresh published before the application is ready is not acted on, so this instance
            // takes the generated values itself; the refresh rebuilds beans from the stored ones.
            publicKeyString = encoder.encodeToString(publicKey.encoded)
            privateKeyString = encoder.encodeToString(privateKey.encoded)
            id = keyId
            // Published only after the fields are set, so beans built before the refresh already
            // see the generated key.
            eventPublisher.publishEvent(RefreshEvent(this, "RefreshEvent", "Refreshing scope"))
        }
    }

    @RefreshScope
    @Bean
    fun jwkSource(): JWKSource<SecurityContext> {
        val decoder = Base64.getDecoder()
        val kf = KeyFactory.getInstance("RSA")
        // Invalid Base64 or key bytes make decoding or key generation throw, which fails bean
        // creation.
        val privateKey = kf.generatePrivate(PKCS8EncodedKeySpec(decoder.decode(this.privateKeyString)))
        val publicKey = kf.generatePublic(X509EncodedKeySpec(decoder.decode(publicKeyString)))
        // A missing ID stops bean creation with an explicit error rather than producing a key
        // without an ID.
        val keyId = this.id ?: throw IllegalStateException("JWK key ID is not configured")
        val rsaKey = RSAKey.Builder(publicKey as RSAPublicKey)
            .privateKey(privateKey)
            .keyID(keyId.toString())
            .build()
        // The set is fixed once built. A new key is only seen after a refresh rebuilds this bean.
        return ImmutableJWKSet(JWKSet(rsaKey))
    }
}
