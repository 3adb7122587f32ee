/*
 * Checks the work the service does at startup and on refresh: the registered OAuth2 clients, token
 * settings that survive a save and reload, the signing key id kept in ZooKeeper, re-encryption of
 * legacy TOTP secrets and migration of legacy tokens. The migration services are called directly
 * on rows the test inserts. The TOTP and token tests delete their rows afterwards so that later
 * runs do not meet them.
 */
package de.braretix.authorization

import de.braretix.authorization.oauth2.ToroTokenMigrationService
import de.braretix.authorization.standin.StandIns
import de.braretix.authorization.totp.TOTPSecretStartupMigrationService
import org.apache.curator.framework.CuratorFrameworkFactory
import org.apache.curator.retry.RetryOneTime
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.cloud.context.refresh.ContextRefresher
import org.springframework.jdbc.core.simple.JdbcClient
import org.springframework.security.crypto.codec.Hex
import org.springframework.security.crypto.encrypt.Encryptors
import org.springframework.security.oauth2.core.AuthorizationGrantType
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository
import org.springframework.security.oauth2.server.authorization.settings.TokenSettings
import java.sql.Timestamp
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID

class StartupWorkTest : OAuth2IntegrationTest() {
    @Autowired lateinit var clients: RegisteredClientRepository
    @Autowired lateinit var totpMigration: TOTPSecretStartupMigrationService
    @Autowired lateinit var tokenMigration: ToroTokenMigrationService
    @Autowired lateinit var refresher: ContextRefresher
    @Autowired lateinit var jdbc: JdbcClient

    @Test
    fun `the registered clients exist after the start, a stored client reads back its token settings`() {
        listOf("just-login-mobile", "just-login", "just-auth-login", "toro", "swagger").forEach {
            assertThat(clients.findByClientId(it)).describedAs(it).isNotNull
        }
        // Seven minutes is set so that the value read back can only come from the stored settings;
        // both lookups, by id and by client id, must restore it.
        val stored = RegisteredClient.withId(UUID.randomUUID().toString()).clientId("device-${UUID.randomUUID()}")
            .authorizationGrantType(AuthorizationGrantType.CLIENT_CREDENTIALS)
            .tokenSettings(TokenSettings.builder().deviceCodeTimeToLive(Duration.ofMinutes(7)).build()).build()
        clients.save(stored)
        assertThat(clients.findById(stored.id)!!.tokenSettings.deviceCodeTimeToLive).isEqualTo(Duration.ofMinutes(7))
        assertThat(clients.findByClientId(stored.clientId)!!.tokenSettings.deviceCodeTimeToLive).isEqualTo(Duration.ofMinutes(7))
    }

    @Test
    fun `the JWKS serves the key kept in ZooKeeper, also after the configuration is read again`() {
        // RetryOneTime(200) allows one retry after 200 ms; use closes the client once the stored
        // key id has been read as a string.
        val storedId = CuratorFrameworkFactory.newClient(standIns.zookeeper.connectString, RetryOneTime(200)).use {
            it.start()
            String(it.data.forPath("/just/config/just/auth/jwk/id"))
        }
        // This is a function rather than a value, so each call fetches the JWKS again; it yields
        // the first kid found, or null.
        val kid = { Regex("\"kid\":\"([^\"]+)\"").find(Browser().get("/oauth2/jwks").body())?.groupValues?.get(1) }
        assertThat(kid()).isEqualTo(storedId)
        // Reading the configuration again must keep serving the key with the stored id.
        refresher.refresh()
        assertThat(kid()).isEqualTo(storedId)
    }

    @Test
    fun `a legacy TOTP secret is re-encrypted into secret_new`() {
        val id = UUID.randomUUID()
        // Encryptors.delux returns hex text, which is the form the secret column is written in
        // here.
        val legacy = Encryptors.delux("local-mfa-password", "5aa5c6f74e0861307d454f0ec6a38385").encrypt("JBFHX9CSUMMI2IFV")
        jdbc.sql("insert into justauth.totp_device (id, profile_id, secret, confirmed, created_at) values (?, 'PROFILE,0', ?, true, now())")
            .params(id, legacy).update()

        totpMigration.migrateLegacySecrets()

        // secret_new is hex, so it is decoded before the migration's own encryptor decrypts it
        // back to the original secret.
        val secretNew = jdbc.sql("select secret_new from justauth.totp_device where id = ?").param(id).query(String::class.java).single()
        assertThat(String(totpMigration.encryptor.decrypt(Hex.decode(secretNew)))).isEqualTo("JBFHX9CSUMMI2IFV")
        jdbc.sql("delete from justauth.totp_device where id = ?").param(id).update()
    }

    @Test
    fun `a legacy token is migrated and then answers introspection and the refresh grant`() {
        // The legacy tables are created only if absent, so the test can run again against the same
        // database.
        jdbc.sql("create table if not exists public.oauth_client_details (client_id varchar(255), tenant_id uuid)").update()
        jdbc.sql(
            """create table if not exists public.oauth_token (client_id varchar(255), person_id bigint, grant_type varchar(255),
               scope varchar(1024), access_token varchar(4000), access_token_expiry timestamp, refresh_token varchar(4000),
               refresh_token_expiry timestamp)"""
        ).update()
        // The guarded insert adds the just-login client once, tied to StandIns.TENANT_ID, and does
        // not duplicate it on reruns.
        jdbc.sql(
            """insert into public.oauth_client_details (client_id, tenant_id) select 'just-login', ?
               where not exists (select 1 from public.oauth_client_details where client_id = 'just-login')"""
        ).param(StandIns.TENANT_ID).update()
        val personId = standIns.services.addUser(StandIns.TENANT_ID, "legacy-${UUID.randomUUID()}", "password")
        val access = "legacy-access-${UUID.randomUUID()}"
        val refresh = "legacy-refresh-${UUID.randomUUID()}"
        val now = Instant.now()
        // The access token is valid for one more hour and the refresh token for 30 days, so both
        // are live when migrated.
        jdbc.sql("""insert into public.oauth_token (client_id, person_id, grant_type, scope, access_token,
               access_token_expiry, refresh_token, refresh_token_expiry) values ('just-login', ?, 'authorization_code', 'api', ?, ?, ?, ?)""")
            .params(personId, access, Timestamp.from(now.plus(1, ChronoUnit.HOURS)), refresh, Timestamp.from(now.plus(30, ChronoUnit.DAYS)))
            .update()

        tokenMigration.migrateTokens()

        // After migration, the legacy access token string itself answers introspection as active.
        assertThat(introspect(access)["active"]).isEqualTo(true)
        // The just-login client, with its secret, redeems the legacy refresh token for a new
        // access token.
        val refreshed = Browser().postForm(
            "/oauth2/token", mapOf("grant_type" to "refresh_token", "refresh_token" to refresh),
            "Authorization", basic("just-login", LOGIN_SECRET),
        )
        assertThat(refreshed.statusCode()).describedAs(refreshed.body()).isEqualTo(200)
        assertThat(refreshed.body()).contains("\"access_token\"")
        // Its access token changed, so a later start would copy the legacy row again.
        jdbc.sql("delete from public.oauth_token where access_token = ?").param(access).update()
    }
}
