// Stand-in infrastructure for local runs and tests (not part of the app): an in-process ZooKeeper
// (curator-test), an embedded Kafka broker (spring-kafka-test), the remote-services stand-in and the
// OpenID Connect identity-provider stand-in, plus the seeds a first start of the program needs.
package de.braretix.authorization.standin

import ch.qos.logback.classic.Level
import org.apache.curator.framework.CuratorFrameworkFactory
import org.apache.curator.retry.ExponentialBackoffRetry
import org.apache.curator.test.TestingServer
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerConfig
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.serialization.StringSerializer
import org.slf4j.LoggerFactory
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker
import java.security.KeyPairGenerator
import java.util.Base64
import java.util.UUID

/** Starts everything; a port of 0 means a free one. properties() says where the program finds it. */
class StandIns(jdbcUrl: String = "jdbc:postgresql://127.0.0.1:5432/test") {
    lateinit var zookeeper: TestingServer
    lateinit var kafka: EmbeddedKafkaKraftBroker
    lateinit var kafkaBootstrap: String
    val services = RemoteServicesStandIn(jdbcUrl)
    val idp = OidcProviderStandIn()

    fun start(zookeeperPort: Int = 2181, kafkaPort: Int = 9092, servicesPort: Int = 18080, idpPort: Int = 18090): StandIns {
        zookeeper = TestingServer(if (zookeeperPort == 0) -1 else zookeeperPort, true)
        kafka = EmbeddedKafkaKraftBroker(1, 1, *TOPICS)
        // The KRaft broker does not apply kafkaPorts() and its test kit binds its own listeners to free
        // ports, so a further listener takes the fixed port.
        if (kafkaPort != 0) {
            kafka.brokerProperty("listeners", "EXTERNAL://localhost:0,CONTROLLER://localhost:0,FIXED://localhost:$kafkaPort")
            kafka.brokerProperty("listener.security.protocol.map", "EXTERNAL:PLAINTEXT,CONTROLLER:PLAINTEXT,FIXED:PLAINTEXT")
        }
        kafka.afterPropertiesSet()
        kafkaBootstrap = if (kafkaPort != 0) "localhost:$kafkaPort" else kafka.brokersAsString
        services.start(servicesPort)
        idp.start(idpPort)
        return this
    }

    fun stop() {
        idp.stop()
        services.stop()
        kafka.destroy()
        zookeeper.close()
    }

    /** The seeds of a first run: jwtfilter keys, one tenant, alice (super admin) and bob (tenant manager). */
    fun seed(): StandIns {
        seedJwtKeys()
        sendTenant(TENANT_ID, "Stand-in Tenant", "standin")
        services.grantSuperAdmin(
            services.addUser(TENANT_ID, "alice", "password", "alice@example.com", "Alice", "Example")
        )
        services.addManager(
            "TENANT,$TENANT_ID",
            services.addUser(TENANT_ID, "bob", "password", "bob@example.com", "Bob", "Example")
        )
        return this
    }

    /** The jwtfilter key pair (Base64 of PKCS#8 private / X.509 public RSA key), kept when already there. */
    fun seedJwtKeys() {
        CuratorFrameworkFactory.newClient(zookeeper.connectString, ExponentialBackoffRetry(200, 5)).use { zk ->
            zk.start()
            zk.blockUntilConnected()
            if (zk.checkExists().forPath("$JWT_PATH/privateKey") != null) return
            val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
            zk.create().creatingParentsIfNeeded()
                .forPath("$JWT_PATH/privateKey", Base64.getEncoder().encode(keyPair.private.encoded))
            zk.create().creatingParentsIfNeeded()
                .forPath("$JWT_PATH/publicKey", Base64.getEncoder().encode(keyPair.public.encoded))
        }
    }

    /** A tenant as the tenant service publishes it: key "TENANT,uuid", value {id, name, subdomain}. */
    fun sendTenant(id: UUID, name: String, subdomain: String?) {
        val props = mapOf<String, Any>(
            ProducerConfig.BOOTSTRAP_SERVERS_CONFIG to kafkaBootstrap,
            ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG to StringSerializer::class.java,
            ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG to StringSerializer::class.java,
        )
        KafkaProducer<String, String>(props).use {
            val value = STANDIN_JSON.writeValueAsString(mapOf("id" to "TENANT,$id", "name" to name, "subdomain" to subdomain))
            it.send(ProducerRecord("just.tenants", "TENANT,$id", value)).get()
        }
    }

    /** Where the program finds the stand-ins (override its configuration with these). */
    fun properties(): Map<String, String> = mapOf(
        "spring.cloud.zookeeper.connect-string" to zookeeper.connectString,
        "spring.kafka.bootstrap-servers" to kafkaBootstrap,
        "just.toro.internal" to "${services.baseUrl}/toro",
        "just.permission.api.url" to "${services.baseUrl}/permission",
        "just.admin.internal" to "${services.baseUrl}/admin",
        "just.chat.internal" to "${services.baseUrl}/chat",
        "just.drive.internal" to "${services.baseUrl}/drive",
        "just.notification.internal" to "${services.baseUrl}/notification",
    )

    companion object {
        val TENANT_ID: UUID = UUID.fromString("11111111-1111-1111-1111-111111111111")
        const val JWT_PATH = "/just/config/just/common/jwt"
        val TOPICS = arrayOf("just.tenants", "just.admin.oauth_client_registration", "just.stats.userStats")
    }
}

/** Starts the stand-ins on their default ports, seeds them and blocks until killed. */
object StandInLauncher {
    @JvmStatic
    fun main(args: Array<String>) {
        // Without a logback configuration everything would log at DEBUG.
        mapOf(
            org.slf4j.Logger.ROOT_LOGGER_NAME to Level.INFO,
            "org.apache.kafka" to Level.WARN, "kafka" to Level.WARN, "org.apache.zookeeper" to Level.WARN,
        ).forEach { (name, level) -> (LoggerFactory.getLogger(name) as? ch.qos.logback.classic.Logger)?.level = level }
        val standIns = StandIns().start().seed()
        Runtime.getRuntime().addShutdownHook(Thread { standIns.stop() })
        println("Stand-ins running (identity provider ${standIns.idp.issuer}), tenant ${StandIns.TENANT_ID}, users alice/password and bob/password:")
        standIns.properties().forEach { (k, v) -> println("  $k=$v") }
        Thread.currentThread().join()
    }
}
