package de.braretix.authorization.kafka.clientregistration

import de.braretix.authorization.sso.IdpConfigurationService
import de.braretix.generated.proto.ClientRegistration

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.kafka.annotation.KafkaListener
import org.springframework.kafka.support.KafkaHeaders
import org.springframework.messaging.handler.annotation.Header
import org.springframework.messaging.handler.annotation.Payload
import org.springframework.stereotype.Component

/**
 * Creates or removes IdP on OAuth client registration changes events
 */
@Component
class ClientRegistrationConsumer(
    private val idpConfigurationService: IdpConfigurationService,
) {
    /**
     * Messages sent with the clientRegistrationId as key, and either a value or a null to save/delete data
     */
    @KafkaListener(
        id = "just.auth-service.oauthClientRegistrationConsumer",
        topics = ["just.admin.oauth_client_registration"],
        containerFactory = "clientRegistrationListenerContainerFactory",
    )
    /**
     * The key is the clientRegistrationId. It is used for deletes because a null payload carries
     * no id.
     */
    fun listen(
        @Header(KafkaHeaders.RECEIVED_KEY) key: String,
        @Payload(required = false) payload: ClientRegistration?
    ) {
        // A null payload arrives only for tombstones, which delete the key. Records the
        // deserializer could not parse never reach the listener.
        if (payload == null) {
            LOG.info("Deleting clientRegistrationId: {}", key)
            idpConfigurationService.delete(key)
        } else {
            LOG.info(
                "Received clientRegistrationId: {} name: {} tenant: {}",
                payload.registrationId,
                payload.clientName,
                payload.tenantId
            )
            try {
                idpConfigurationService.save(payload)
            } catch (e: IllegalArgumentException) {
                LOG.error(
                    "Skipping/Removing clientRegistration: {} Reason: {}",
                    key,
                    e.localizedMessage
                )
                idpConfigurationService.delete(key)
            }
        }
    }

    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(ClientRegistrationConsumer::class.java)
    }
}
