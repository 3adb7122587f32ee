/*
 * Asks the chat service to drop all mobile push tokens of one tenant with a single DELETE on the
 * shared internal RestClient, putting the tenant into the query string by string interpolation.
 * 4xx and 5xx responses are only logged, so the caller carries on, while other client failures
 * such as I/O errors are not caught and propagate.
 */
package de.braretix.authorization.connector

import de.braretix.authorization.id.TenantId
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service
import org.springframework.web.client.HttpClientErrorException
import org.springframework.web.client.HttpServerErrorException
import org.springframework.web.client.RestClient

@Service
class ChatConnector(
    @Value("\${just.chat.internal}") private val chatInternalUrl: String,
    private val internalRestClient: RestClient,
) {
    fun deleteMobilePushTokensByTenant(tenantId: TenantId) {
        try {
            internalRestClient
                .delete()
                .uri("$chatInternalUrl/push?tenantId=$tenantId")
                .retrieve()
                .toBodilessEntity()
        } catch (ex: HttpClientErrorException) {
            log.warn("deleteMobilePushTokensByTenant failed client error: '${ex.responseBodyAsString}'!")
        } catch (ex: HttpServerErrorException) {
            log.warn("deleteMobilePushTokensByTenant failed server error: '${ex.responseBodyAsString}'!")
        }
    }

    companion object {
        private val log = LoggerFactory.getLogger(ChatConnector::class.java)
    }
}
