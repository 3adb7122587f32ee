/*
 * Puts protobuf ClientRegistration records on the just.admin.oauth_client_registration topic,
 * keyed by registration id, and polls IdpConfigurationRepository until the consumer has stored or
 * removed the matching configuration. A registration value creates a provider, and a null value (a
 * tombstone) or an unusable registration removes it; unreadable bytes are passed over. Each test
 * uses a random "kafka-" id, so records left from earlier runs do not match.
 */
package de.braretix.authorization

import de.braretix.authorization.sso.IdpConfigurationRepository
import de.braretix.authorization.standin.StandIns
import de.braretix.generated.proto.ClientRegistration
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerConfig
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.serialization.ByteArraySerializer
import org.apache.kafka.common.serialization.StringSerializer
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import java.time.Instant
import java.util.UUID

/** Client registration messages from the admin service. */
class SsoKafkaTest : SsoTestBase() {
    @Autowired
    lateinit var repository: IdpConfigurationRepository

    @Test
    fun `a client registration message creates a provider that serves a login, its tombstone deletes it`() {
        val id = "kafka-" + UUID.randomUUID()
        send(id, registration(id).build().toByteArray())
        // Automatic mode: the endpoints come from the issuer's discovery document.
        assertThat(awaitConfig(id, true)!!.authorizationUri).isEqualTo("$issuer/authorize")

        val (name, _) = idpUser(StandIns.TENANT_ID)
        val browser = Browser()
        assertThat(location(browser.get("/oauth2/authorize?${authorizeQuery()}", "Accept", "text/html"))).endsWith("/login")
        val tokens = tokensAfterLogin(browser, ssoLogin(browser, id))
        assertThat(introspect(tokens["access_token"] as String)).containsEntry("sub", name)

        send(id, null)
        assertThat(awaitConfig(id, false)).isNull()
    }

    @Test
    fun `a registration that cannot be used removes the provider stored under its key, unreadable bytes are skipped`() {
        val id = "kafka-" + UUID.randomUUID()
        send(id, registration(id).build().toByteArray())
        assertThat(awaitConfig(id, true)).isNotNull()
        // A record is read only after the one before it (one partition).
        send(id, byteArrayOf(0))
        val next = "kafka-" + UUID.randomUUID()
        send(next, registration(next).build().toByteArray())
        // Waiting for next proves that the single zero byte before it has been read; id is still
        // stored afterwards, so the unreadable record was skipped without removing anything.
        assertThat(awaitConfig(next, true)).isNotNull()
        assertThat(repository.findConfigurationByRegistrationId(id)).isNotNull()
        send(next, null)
        // An issuer without a discovery document leaves this registration unusable, so the
        // provider stored under id is removed.
        send(id, registration(id).setIssuerUri("$issuer/unknown").build().toByteArray())
        assertThat(awaitConfig(id, false)).isNull()
    }

    private fun registration(id: String) = ClientRegistration.newBuilder()
        .setRegistrationId(id).setClientName("Kafka IdP").setTenantId("TENANT,${StandIns.TENANT_ID}")
        .setClientId("kafka-client").setClientSecret("kafka-secret").setIssuerUri(issuer).setScope("openid,profile")
        .setUserNameAttribute("preferred_username").setAuthorizationGrantType("authorization_code")
        .setAutomaticMode(true).addTargets(ClientRegistration.Target.DESKTOP)

    /**
     * Opens one producer per record and closes it through use; get() blocks until the broker
     * acknowledges, so polling starts only after the record is written.
     */
    private fun send(key: String, value: ByteArray?) =
        KafkaProducer(mapOf<String, Any>(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG to standIns.kafkaBootstrap), StringSerializer(), ByteArraySerializer())
            .use { it.send(ProducerRecord("just.admin.oauth_client_registration", key, value)).get() }

    /** The stored configuration once it is there (or gone), waiting for the consumer. */
    private fun awaitConfig(id: String, present: Boolean) = run {
        // Polls every 200 ms for up to 30 seconds, about 150 reads; the last value read is
        // returned in either case, so on timeout it is the caller's assertion that fails.
        val deadline = Instant.now().plusSeconds(30)
        var config = repository.findConfigurationByRegistrationId(id)
        // Loops while presence differs from the wanted state: with present = false and a config
        // still found, true != false keeps it waiting.
        while ((config != null) != present && Instant.now() < deadline) {
            Thread.sleep(200)
            config = repository.findConfigurationByRegistrationId(id)
        }
        config
    }
}
