/*
 * Calls each job of ScheduledJobs directly instead of waiting for its schedule. Rows are first
 * prepared through JdbcClient and the repositories; the tests then check what was deleted or which
 * notifications were sent. The first test reads every ScheduledTaskHolder in the context to prove
 * each job is registered exactly once. Rows are dated with ago(), which gives a past timestamp, or
 * a future one for a negative day count. The expiry test removes its inserted rows in a finally
 * block, so they do not stay in the shared database.
 */
package de.braretix.authorization

import de.braretix.authorization.id.ProfileId
import de.braretix.authorization.scheduled.ScheduledJobs
import de.braretix.authorization.stats.UserStatsRepository
import de.braretix.authorization.standin.StandIns
import de.braretix.authorization.token.RememberMeTokenRepository
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.ApplicationContext
import org.springframework.jdbc.core.simple.JdbcClient
import org.springframework.scheduling.config.ScheduledTaskHolder
import org.springframework.security.web.authentication.rememberme.PersistentRememberMeToken
import java.sql.Timestamp
import java.time.Duration
import java.time.Instant
import java.util.Date
import java.util.UUID

/** The jobs with just.auth.scheduledJobs.enabled=true (set for the shared test context in IntegrationTest). */
class ScheduledJobsTest : OAuth2IntegrationTest() {
    @Autowired lateinit var jobs: ScheduledJobs
    @Autowired lateinit var context: ApplicationContext
    @Autowired lateinit var rememberMe: RememberMeTokenRepository
    @Autowired lateinit var userStats: UserStatsRepository
    @Autowired lateinit var jdbc: JdbcClient

    /**
     * For example, ago(8) is eight days back, and ago(-7) is seven days ahead, used as an expiry
     * date in the future.
     */
    private fun ago(days: Long) = Timestamp.from(Instant.now().minus(Duration.ofDays(days)))

    @Test
    fun `each job is scheduled once`() {
        // A task's toString ends in the method name after the last dot, so the list holds bare
        // method names. A job scheduled twice would appear twice and fail
        // containsExactlyInAnyOrder.
        val tasks = context.getBeansOfType(ScheduledTaskHolder::class.java).values
            .flatMap { it.scheduledTasks }.map { it.task.toString().substringAfterLast('.') }
        assertThat(tasks).containsExactlyInAnyOrder(
            "deleteExpiredOauthTokens", "deleteExpiredRememberMeTokens", "deleteUserStatsFromDeletedProfiles",
            "checkScimTokenExpiry", "checkIdpConfigurationExpiry",
        )
    }

    @Test
    fun `the clean-ups delete expired tokens, expired remember-me tokens and stats of deleted profiles`() {
        val expired = "expired-${UUID.randomUUID()}"
        val fresh = "fresh-${UUID.randomUUID()}"
        // Each user gets a real authorization row by running the code flow.
        listOf(expired, fresh).forEach { standIns.services.addUser(StandIns.TENANT_ID, it, "password"); codeFlow(it) }
        // Only the expired user's row is aged: the access token and code expired eight days ago,
        // and no refresh token or session keeps the row alive. The clean-up must remove it and
        // keep the fresh one.
        jdbc.sql(
            """update justauth.oauth2_authorization set access_token_expires_at = :at, refresh_token_expires_at = null,
               authorization_code_expires_at = :at, session_expires_at = null where principal_name = :name"""
        ).param("at", ago(8)).param("name", expired).update()
        // This token's date lies eight days back, while the fresh token below is dated now.
        rememberMe.createNewToken(PersistentRememberMeToken(expired, "series-$expired", "value", Date.from(ago(8).toInstant())))
        rememberMe.createNewToken(PersistentRememberMeToken(fresh, "series-$fresh", "value", Date()))
        val deleted = ProfileId.fromValue(standIns.services.addUser(StandIns.TENANT_ID, "deleted-${UUID.randomUUID()}", "pw"))
        val living = ProfileId.fromValue(standIns.services.addUser(StandIns.TENANT_ID, "living-${UUID.randomUUID()}", "pw"))
        listOf(deleted, living).forEach { userStats.updateLastLoginDesktop(it, Instant.now()) }
        // Marks one profile as deleted in the person table; the stats clean-up must drop its stats
        // and keep those of the living profile.
        jdbc.sql("update public.person set deleted = true where id = ?").param(deleted.value).update()

        jobs.deleteExpiredOauthTokens()
        jobs.deleteExpiredRememberMeTokens()
        jobs.deleteUserStatsFromDeletedProfiles()

        // Limited to this test's two users, so rows from other tests cannot upset the exact match.
        val tokens = jdbc.sql("select principal_name from justauth.oauth2_authorization where principal_name in (?, ?)")
            .param(expired).param(fresh).query(String::class.java).list()
        assertThat(tokens).containsExactly(fresh)
        assertThat(rememberMe.getTokenForSeries("series-$expired")).isNull()
        assertThat(rememberMe.getTokenForSeries("series-$fresh")).isNotNull
        assertThat(userStats.findStatsByProfileId(deleted)).isNull()
        assertThat(userStats.findStatsByProfileId(living)).isNotNull
    }

    @Test
    fun `a SCIM token or IdP secret 14, 7 or 1 days before expiry notifies the tenant's managers`() {
        val tenant = UUID.randomUUID()
        val manager = standIns.services.addUser(tenant, "manager", "password")
        standIns.services.addManager("TENANT,$tenant", manager)
        val scimToken = "scim-${UUID.randomUUID()}"
        val idp = "idp-${UUID.randomUUID()}"
        // principal_tenant_id ties the SCIM token to the new tenant, and its access token expires
        // seven days from now.
        jdbc.sql(
            """insert into justauth.oauth2_authorization (id, registered_client_id, principal_name, principal_tenant_id,
               authorization_grant_type, authorized_scopes, access_token_value, access_token_expires_at)
               values (?, ?, 'scim', ?, 'client_credentials', 'SCIM', ?, ?)"""
        ).params(UUID.randomUUID(), UUID.randomUUID(), tenant, scimToken, ago(-7)).update()
        // The IdP client secret expires fourteen days ahead. The notification is expected even
        // though the configuration has enabled set to false.
        jdbc.sql(
            """insert into justauth.idp_configuration (registration_id, tenant_id, client_id, client_name, username_attribute,
               authorization_grant_type, authorization_uri, token_uri, redirect_uri, default_provider, enabled, client_secret_expires_at)
               values (?, ?, 'client', 'Expiring IdP', 'sub', 'authorization_code', 'http://idp/a', 'http://idp/t', 'http://r', false, false, ?)"""
        ).params(idp, tenant, ago(-14)).update()
        try {
            jobs.checkScimTokenExpiry()
            jobs.checkIdpConfigurationExpiry()

            // Notifications are found among the records of just.notification by the tenant id as
            // key and the event name in the value.
            val scim = findRecord("just.notification") { it.key() == "$tenant" && "SCIM_TOKEN_ABOUT_TO_EXPIRE" in it.value() }
            val secret = findRecord("just.notification") { it.key() == "$tenant" && "IDP_CLIENT_SECRET_ABOUT_TO_EXPIRE" in it.value() }
            // Each record must name the manager as a PROFILE id and the days left as a
            // space-framed number: 7 for the token, 14 for the secret.
            assertThat(scim?.value()).contains("\"PROFILE,$manager\"", " 7 ")
            assertThat(secret?.value()).contains("\"PROFILE,$manager\"", "Expiring IdP", " 14 ")
        } finally {
            jdbc.sql("delete from justauth.oauth2_authorization where access_token_value = ?").param(scimToken).update()
            jdbc.sql("delete from justauth.idp_configuration where registration_id = ?").param(idp).update()
        }
    }
}
