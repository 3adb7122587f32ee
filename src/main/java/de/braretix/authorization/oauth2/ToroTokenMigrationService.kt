/*
 * Copies still-valid tokens from a legacy oauth_token table into oauth2_authorization, outside the
 * test profile. This runs once the application is ready and again after each refresh-scope
 * refresh. Both listeners call the same migration, which first looks up the legacy table in the
 * public schema and returns early if it is absent. Rows whose access-token value was already
 * copied are skipped, so repeated runs add only new tokens.
 */
package de.braretix.authorization.oauth2

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.boot.context.event.ApplicationReadyEvent
import org.springframework.cloud.context.scope.refresh.RefreshScopeRefreshedEvent
import org.springframework.context.annotation.DependsOn
import org.springframework.context.annotation.Profile
import org.springframework.context.event.EventListener
import org.springframework.jdbc.core.simple.JdbcClient
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * DependsOn makes the justRegisteredClientRepository bean initialize before this service.
 */
@Profile("!test")
@DependsOn("justRegisteredClientRepository")
@Service
class ToroTokenMigrationService(val jdbcClient: JdbcClient) {

    companion object {
        val LOG: Logger = LoggerFactory.getLogger(ToroTokenMigrationService::class.java)
    }

    fun migrateTokens() {
        val checkIfNecessary = jdbcClient
            .sql(
                """SELECT 1 FROM  information_schema.tables
              WHERE  table_schema = 'public'
              AND    table_name = 'oauth_token'"""
            )
            .query()

        // With no row returned, the legacy table does not exist, so there is nothing to migrate.
        if (!checkIfNecessary.rowSet().next()) {
            LOG.warn("no oauth_token table available to migrate. This is normal during tests")
            return
        }

        // Tokens are copied only if they have both client details and a registered client. Without
        // a person, the principal is the client_id, the profile is null and the tenant comes from
        // client details; person 7 becomes 'PROFILE,7'.
        val updated = jdbcClient
            .sql(
                """insert into oauth2_authorization (id, registered_client_id, principal_name, principal_profile_id, principal_tenant_id, authorization_grant_type, authorized_scopes, access_token_value, access_token_expires_at, refresh_token_value, refresh_token_expires_at)
(
select gen_random_uuid(),c.id, COALESCE(p.email, t.client_id),CASE WHEN p.id IS NULL THEN null else CONCAT('PROFILE,',p.id) END,
       COALESCE(p.tenant_id, cd.tenant_id),t.grant_type,t."scope",t.access_token ,t.access_token_expiry ,t.refresh_token ,t.refresh_token_expiry
from public.oauth_token t
         left join public.person p on t.person_id  = p.id
         JOIN public.oauth_client_details cd ON cd.client_id = t.client_id
         join oauth2_registered_client c on c.client_id=t.client_id
where (access_token_expiry > now() or refresh_token_expiry > now())
    and not exists(SELECT 1 FROM oauth2_authorization where oauth2_authorization.access_token_value=t.access_token)
)"""
            )
            .update()

        // The logged value is the number of inserted rows.
        LOG.info("migrated $updated oauth-tokens")
    }

    @EventListener(
        RefreshScopeRefreshedEvent::class
    )
    /**
     * The table check and the insert run in one transaction per event.
     */
    @Transactional
    fun refreshScopeChange() {
        migrateTokens()
    }

    @EventListener(
        ApplicationReadyEvent::class
    )
    @Transactional
    fun onApplicationReady() {
        migrateTokens()
    }

}
