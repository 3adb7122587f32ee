/*
 * Tests the program's Kafka listeners and publishers against the embedded broker. The top-level
 * helpers send one record, search a topic from its start for a matching record, and poll a reading
 * until a listener's work shows. Each helper waits at most 20 s. The tests feed tenant and
 * user-stats messages and check what they cause through the autowired services, repositories and
 * direct SQL. They also check that deleting a login's tokens publishes its authorization id on the
 * invalidation topic.
 */
package de.braretix.authorization

import de.braretix.authorization.autologin.AutologinConfig
import de.braretix.authorization.autologin.AutologinConfigRepository
import de.braretix.authorization.id.ProfileId
import de.braretix.authorization.id.TenantId
import de.braretix.authorization.settings.SettingsService
import de.braretix.authorization.stats.UserStatsRepository
import de.braretix.authorization.tenant.TenantService
import de.braretix.authorization.standin.StandIns
import org.apache.kafka.clients.consumer.ConsumerConfig
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerConfig
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.kafka.common.serialization.StringSerializer
import org.assertj.core.api.Assertions.assertThat
import org.jetbrains.exposed.v1.core.ResultRow
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.jdbc.core.simple.JdbcClient
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID

/** Sends one record (a null value is a tombstone) to the embedded broker. */
fun sendRecord(topic: String, key: String, value: String?) =
    KafkaProducer<String, String>(
        mapOf<String, Any>(
            ProducerConfig.BOOTSTRAP_SERVERS_CONFIG to IntegrationTest.standIns.kafkaBootstrap,
            ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG to StringSerializer::class.java,
            ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG to StringSerializer::class.java,
        )
    ).use { it.send(ProducerRecord(topic, key, value)).get() }

/** The first record of the topic (read from its start) that matches, or null after 20 s. */
fun findRecord(topic: String, match: (ConsumerRecord<String, String>) -> Boolean): ConsumerRecord<String, String>? =
    KafkaConsumer<String, String>(
        mapOf<String, Any>(
            ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG to IntegrationTest.standIns.kafkaBootstrap,
            ConsumerConfig.GROUP_ID_CONFIG to "test-${UUID.randomUUID()}",
            ConsumerConfig.AUTO_OFFSET_RESET_CONFIG to "earliest",
        ),
        StringDeserializer(), StringDeserializer(),
    ).use { consumer ->
        consumer.subscribe(listOf(topic))
        // A fresh group with the earliest offset reads from the start of the topic, so records
        // sent before subscribing are found. The deadline uses nanoTime, which wall-clock changes
        // do not move.
        val end = System.nanoTime() + Duration.ofSeconds(20).toNanos()
        while (System.nanoTime() < end) {
            // Returns the first matching record of a batch straight out of the use block. use
            // still closes the consumer on that return.
            consumer.poll(Duration.ofMillis(500)).firstOrNull(match)?.let { return it }
        }
        // Null once 20 s pass without a match.
        null
    }

/** Polls until the value is there (non-null and accepted), for work done by a listener. */
fun <T> eventually(read: () -> T, done: (T) -> Boolean = { it != null }): T {
    val end = System.nanoTime() + Duration.ofSeconds(20).toNanos()
    while (true) {
        val value = read()
        // Once the deadline passes, the last reading is returned even if done rejects it. The
        // caller's assertion then shows that stale value instead of a timeout.
        if (done(value) || System.nanoTime() > end) return value
        Thread.sleep(200)
    }
}

class KafkaMessagesTest : OAuth2IntegrationTest() {
    @Autowired lateinit var tenants: TenantService
    @Autowired lateinit var settings: SettingsService
    @Autowired lateinit var userStats: UserStatsRepository
    @Autowired lateinit var autologins: AutologinConfigRepository
    @Autowired lateinit var jdbc: JdbcClient

    /**
     * Counts the tenant's stored authorizations directly in the table, with the raw UUID as the
     * parameter.
     */
    private fun tokensOfTenant(tenant: UUID) =
        jdbc.sql("select count(*) from justauth.oauth2_authorization where principal_tenant_id = ?")
            .param(tenant).query(Long::class.java).single()

    @Test
    fun `a tenant message creates the tenant, a new subdomain removes its tokens, a tombstone deletes it`() {
        val uuid = UUID.randomUUID()
        val tenantId = TenantId.fromValue(uuid)
        standIns.sendTenant(uuid, "Kafka Tenant", "kafka-a")
        // The listener works asynchronously, so the test waits for the tenant. The settings are
        // then expected to exist already, with no wait of their own.
        assertThat(eventually({ tenants.find(tenantId) })?.subdomain).isEqualTo("kafka-a")
        assertThat(settings.find(tenantId)).isNotNull

        standIns.services.addUser(uuid, "carol", "password")
        codeFlow("carol", browser = Browser(uuid.toString()))
        // One code-flow login leaves exactly one stored authorization for the tenant.
        assertThat(tokensOfTenant(uuid)).isEqualTo(1)

        standIns.sendTenant(uuid, "Kafka Tenant renamed", "kafka-a")
        assertThat(eventually({ tenants.find(tenantId) }, { it?.name == "Kafka Tenant renamed" })).isNotNull
        // A rename with the same subdomain keeps the tokens. Only the subdomain change in the next
        // message removes them.
        assertThat(tokensOfTenant(uuid)).isEqualTo(1)

        standIns.sendTenant(uuid, "Kafka Tenant renamed", "kafka-b")
        // Waits for the count to reach 0. The comparison uses 0L because the query returns Long.
        assertThat(eventually({ tokensOfTenant(uuid) }, { it == 0L })).isZero
        assertThat(tenants.find(tenantId)?.subdomain).isEqualTo("kafka-b")

        // A null value under the tenant's typed key is a tombstone. It removes both the tenant and
        // its settings.
        sendRecord("just.tenants", tenantId.toTypedString(), null)
        assertThat(eventually({ tenants.find(tenantId) }, { it == null })).isNull()
        assertThat(settings.find(tenantId)).isNull()
    }

    @Test
    fun `a user-stats message records the last access, an autologin the last login`() {
        val profileId = ProfileId.fromValue(standIns.services.addUser(StandIns.TENANT_ID, "stats-${UUID.randomUUID()}", "password"))
        // An hour in the past and cut to whole seconds. The equality check against the stored
        // value then does not depend on sub-second precision, and a later login is clearly after
        // it.
        val at = Instant.now().minus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS)
        sendRecord(
            "just.stats.userStats", profileId.toTypedString(),
            """{"profileId":"$profileId","timestamp":"$at","userActivityType":"ACCESS_MOBILE"}""",
        )
        // Waits until the listener has stored a row for the profile.
        val stats = eventually({ userStats.findStatsByProfileId(profileId) })
        assertThat(stats?.get(UserStatsRepository.UserStat.lastAccessMobile)).isEqualTo(at)
        // An ACCESS_MOBILE message sets the mobile access time and leaves the desktop one empty.
        assertThat(stats?.get(UserStatsRepository.UserStat.lastAccessDesktop)).isNull()

        val path = "stats-${UUID.randomUUID()}"
        autologins.insert(AutologinConfig(UUID.randomUUID(), TenantId.fromValue(StandIns.TENANT_ID), "Stats", profileId, path))
        assertThat(Browser().get("/autologin/$path").statusCode()).isEqualTo(302)
        // Read right after the redirect, without eventually. The desktop login time must be later
        // than the hour-old access.
        val afterLogin = userStats.findStatsByProfileId(profileId)
        assertThat(afterLogin?.get(UserStatsRepository.UserStat.lastLoginDesktop)).isAfter(at)
        // Recording the login leaves the earlier mobile access time unchanged.
        assertThat(afterLogin?.get(UserStatsRepository.UserStat.lastAccessMobile)).isEqualTo(at)
    }

    @Test
    fun `a completed form login records the last login, mobile for the mobile client, else desktop`() {
        // Each call makes a fresh profile, so the desktop case and the mobile case never share a
        // stats row.
        fun statsAfterLogin(login: (String) -> Unit): ResultRow? {
            val name = "stats-${UUID.randomUUID()}"
            val profileId = ProfileId.fromValue(standIns.services.addUser(StandIns.TENANT_ID, name, "password"))
            login(name)
            return userStats.findStatsByProfileId(profileId)
        }
        val desktop = statsAfterLogin { codeFlow(it) }
        assertThat(desktop?.get(UserStatsRepository.UserStat.lastLoginDesktop)).isNotNull
        assertThat(desktop?.get(UserStatsRepository.UserStat.lastLoginMobile)).isNull()
        // Logs in through the mobile client with its own redirect and the api scope. The last
        // argument is two UUID strings joined together.
        val mobile = statsAfterLogin { codeFlow(it, "just-login-mobile", MOBILE_REDIRECT, "api", UUID.randomUUID().toString() + UUID.randomUUID()) }
        assertThat(mobile?.get(UserStatsRepository.UserStat.lastLoginMobile)).isNotNull
        assertThat(mobile?.get(UserStatsRepository.UserStat.lastLoginDesktop)).isNull()
    }

    @Test
    fun `deleting a login's tokens sends its authorization id as a session invalidation`() {
        val username = "invalidation-${UUID.randomUUID()}"
        val profileId = standIns.services.addUser(StandIns.TENANT_ID, username, "password")
        codeFlow(username)
        // Reads the authorization id directly from the table. single() fails unless the login left
        // exactly one row.
        val id = jdbc.sql("select id from justauth.oauth2_authorization where principal_profile_id = ?")
            .param("PROFILE,$profileId").query(UUID::class.java).single().toString()

        // The login deletion needs no JWT, and its answer is the number of deleted authorizations.
        assertThat(Browser().send("DELETE", "/internal/token/login/PROFILE,$profileId", null).body()).isEqualTo("1")
        // The invalidation record carries the authorization id as both its key and its value.
        assertThat(findRecord("just.auth.session.invalidation") { it.key() == id }?.value()).isEqualTo(id)
    }
}
