/*
 * Writes a fixed set of OAuth2 client registrations into the client repository at startup and
 * again when one watched configuration node changes. Both event handlers call the same update
 * routine. For each client, it first looks up the stored registration by client id. It then passes
 * that registration's id, or null when none exists, to the matching JustOauthClients builder.
 * Finally it saves the result.
 */
package de.braretix.authorization.oauth2.client

import de.braretix.authorization.config.JustOauthClients
import org.jetbrains.exposed.v1.jdbc.transactions.transaction
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.boot.context.event.ApplicationReadyEvent
import org.springframework.cloud.endpoint.event.RefreshEvent
import org.springframework.context.event.EventListener
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository
import org.springframework.stereotype.Service
import org.apache.curator.framework.recipes.cache.TreeCacheEvent

@Service
class JustRegisteredClientService(
    val justAuthClients: JustOauthClients,
    val registeredClientRepository: RegisteredClientRepository,
) {

    @EventListener
    fun onRefreshEvent(refreshEvent: RefreshEvent) {
        // A safe cast, so a refresh caused by anything other than a tree cache event yields null
        // here and is ignored.
        val treeCacheEvent = refreshEvent.event as? TreeCacheEvent
        // Only this exact node path triggers a rebuild; changes at any other path leave the stored
        // clients untouched.
        if (treeCacheEvent?.data?.path == "/just/config/just/common/subdomainsEnabled") {
            updateRegisteredClients()
            LOG.info("Successfully updated registered clients due to RefreshEvent: ${refreshEvent.event}")
        }
    }

    /**
     * Runs once the application is ready, so the clients are written before the first requests
     * depend on them.
     */
    @EventListener(ApplicationReadyEvent::class)
    fun onApplicationReady() {
        updateRegisteredClients()
        LOG.info("Successfully update registered clients after startup")
    }


    fun updateRegisteredClients() {
        // All five lookups and saves run inside one database transaction; an exception thrown by
        // any of them propagates out of this method.
        transaction {
            registeredClientRepository.save(
                justAuthClients.justMobileLoginClient(registeredClientRepository.findByClientId(JustOauthClients.JUST_MOBILE_LOGIN_CLIENT_ID)?.id)
            )
            registeredClientRepository.save(
                justAuthClients.toroJustLoginClient(registeredClientRepository.findByClientId("just-login")?.id)
            )
            registeredClientRepository.save(
                justAuthClients.justAuthLoginClient(registeredClientRepository.findByClientId("just-auth-login")?.id)
            )
            registeredClientRepository.save(
                justAuthClients.gatewayIntrospectionClient(registeredClientRepository.findByClientId(justAuthClients.introspectionClientId)?.id)
            )
            registeredClientRepository.save(
                justAuthClients.swaggerClient(registeredClientRepository.findByClientId("swagger")?.id)
            )
        }
    }

    companion object {
        val LOG: Logger = LoggerFactory.getLogger(JustRegisteredClientService::class.java)
    }

}
