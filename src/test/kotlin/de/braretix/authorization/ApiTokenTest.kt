/*
 * Tests the endpoints that count and delete a profile's login tokens and a whole tenant's tokens.
 * Logins go through the login client's code flow. Each deletion is checked in two ways: by the
 * count in the answer, and by the login ids published on the session invalidation topic, which a
 * throwaway Kafka consumer reads back. The tenant deletion also checks the calls recorded by the
 * remote services.
 */
package de.braretix.authorization

import org.apache.kafka.clients.consumer.ConsumerConfig
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.common.serialization.StringDeserializer
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import java.time.Duration
import java.util.UUID

class ApiTokenTest : ApiTestBase() {
    /** A login of the user through the login client; its authorization id (the login id) is what gets invalidated. */
    private fun login(user: Caller): String =
        introspect(codeFlow(user.name, browser = Browser(user.tenantId.toString()))["access_token"] as String)["login_id"] as String

    /** The keys sent on the session invalidation topic, read from the start until all expected ones came. */
    private fun invalidated(expected: Collection<String>): Set<String> {
        // A fresh group id with the earliest offset reads the topic from its start. Keys sent
        // before this consumer subscribed are still seen.
        val props = mapOf<String, Any>(
            ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG to standIns.kafkaBootstrap,
            ConsumerConfig.GROUP_ID_CONFIG to "api-test-${UUID.randomUUID()}",
            ConsumerConfig.AUTO_OFFSET_RESET_CONFIG to "earliest",
        )
        val keys = mutableSetOf<String>()
        KafkaConsumer(props, StringDeserializer(), StringDeserializer()).use { consumer ->
            consumer.subscribe(listOf("just.auth.session.invalidation"))
            val until = System.currentTimeMillis() + 20_000
            // Stops once every expected key has arrived or 20 s have passed. The set may also hold
            // keys from other tests, so callers check containment rather than equality.
            while (!keys.containsAll(expected) && System.currentTimeMillis() < until) {
                consumer.poll(Duration.ofMillis(500)).forEach { keys += it.key() }
            }
        }
        return keys
    }

    @Test
    fun `internal token counts and deletes a profile's logins, sparing the caller's own, and sends the session invalidation`() {
        // A fresh tenant with a new user, so the counts below start from zero.
        val user = caller(UUID.randomUUID())
        val profile = "PROFILE,${user.profileId}"
        val loginIds = listOf(login(user), login(user))
        // Both code-flow logins count as desktop tokens, and none count as mobile.
        assertThat(anonymous("GET", "/internal/token/desktop/$profile/count").body()).isEqualTo("2")
        assertThat(anonymous("GET", "/internal/token/mobile/$profile/count").body()).isEqualTo("0")

        // The user's own session (the login of its JWT) stays, the other one ends.
        val current = Caller(user.name, user.profileId, user.tenantId, UUID.fromString(loginIds[0]))
        // The caller's JWT carries the first login id. With excludeCurrentSession that login is
        // spared and only the second is deleted, which leaves a count of 1.
        val deleted = current.call("DELETE", "/internal/token/desktop/$profile?excludeCurrentSession=true")
        assertThat(deleted.body()).withFailMessage(deleted.body()).isEqualTo("1")
        assertThat(anonymous("GET", "/internal/token/desktop/$profile/count").body()).isEqualTo("1")
        // Deleting desktop tokens without a JWT is refused with 401. The login deletion below
        // accepts a call without one.
        assertThat(anonymous("DELETE", "/internal/token/desktop/$profile").statusCode()).isEqualTo(401)

        // Deletes the login that remains. After this, both ids must be on the invalidation topic:
        // the second from the deletion above and the first from this call.
        assertThat(anonymous("DELETE", "/internal/token/login/$profile").body()).isEqualTo("1")
        assertThat(invalidated(loginIds)).containsAll(loginIds)
    }

    @Test
    fun `a tenant manager deletes the tenant's tokens, push and chat tokens of the tenant go too`() {
        val tenant = UUID.randomUUID()
        val user = caller(tenant)
        val loginId = login(user)
        // The plain user is refused before anything is deleted, so the manager's call still finds
        // the user's one login.
        assertThat(user.call("DELETE", "/api/token/tenant").statusCode()).isEqualTo(403)

        val deleted = caller(tenant, manager = true).call("DELETE", "/api/token/tenant")
        // The answer is the number of deleted tokens, here the single login of the user.
        assertThat(deleted.body()).withFailMessage(deleted.body()).isEqualTo("1")
        assertThat(invalidated(listOf(loginId))).contains(loginId)
        // The recorded remote calls are narrowed to those carrying this tenant in the query. The
        // push and chat clean-ups must be among them.
        val pushCalls = standIns.services.calls.filter { it.query == "tenantId=TENANT,$tenant" }
        assertThat(pushCalls.map { it.method + " " + it.path }).contains(
            "DELETE /chat/push", "POST /notification/notification/mobilepush/send/loggedOut", "DELETE /notification/notification/mobilepush",
        )
    }
}
