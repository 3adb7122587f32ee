/*
 * Consumes the just.tenants topic and mirrors each record into the local settings and tenant
 * stores. A record with no payload is handled as a deletion of the tenant whose id is the record
 * key. Otherwise, the payload's tenant gets settings inserted if it has none, and the tenant is
 * then upserted.
 */
package de.braretix.authorization.kafka.tenant

import de.braretix.authorization.id.TenantId
import de.braretix.authorization.settings.SettingsService
import de.braretix.authorization.tenant.Tenant
import de.braretix.authorization.tenant.TenantService
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.kafka.annotation.KafkaListener
import org.springframework.kafka.support.KafkaHeaders
import org.springframework.messaging.handler.annotation.Header
import org.springframework.messaging.handler.annotation.Payload
import org.springframework.stereotype.Component

@Component
class KafkaTenantConsumer(
    private val settingsService: SettingsService,
    private val tenantService: TenantService,
) {
    @KafkaListener(
        id = "just.auth-service.tenantConsumer",
        containerFactory = "tenantListenerContainerFactory",
        topics = ["just.tenants"],
    )
    fun listen(
        @Header(KafkaHeaders.RECEIVED_KEY) key: String,
        @Payload(required = false) payload: TenantData?,
    ) {
        if (payload == null) {
            /* If payload is null, the corresponding tenant was deleted. */
            val tenantId = TenantId.fromString(key)
            settingsService.delete(tenantId)
            tenantService.delete(tenantId)
            LOG.info("Successfully deleted tenant: $key")
        } else {
            settingsService.insertIfTenantDoesNotExist(payload.id)
            tenantService.upsert(Tenant(payload.id, payload.name, payload.subdomain))
            LOG.info("Successfully updated tenant: $key")
        }
    }

    companion object {
        val LOG: Logger = LoggerFactory.getLogger(KafkaTenantConsumer::class.java)
    }
}
