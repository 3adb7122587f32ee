/*
 * Fetches the set of manager identifiers for a tenant from the admin service's internal API, using
 * a RestClient bound to the configured base URL. Any RestClientException is logged and turned into
 * an empty set, so callers cannot tell a failed request from a tenant that has no managers.
 */
package de.braretix.authorization.connector

import de.braretix.authorization.id.TenantId
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service
import org.springframework.web.client.RestClient
import org.springframework.web.client.RestClientException
import org.springframework.web.client.body

@Service
class AdminConnector(
    @Value("\${just.admin.internal}") adminInternalUrl: String,
    restClientBuilder: RestClient.Builder,
) {
    private val restClient: RestClient = restClientBuilder.baseUrl(adminInternalUrl).build()

    fun getTenantManagers(tenantId: TenantId): Set<String> =
        try {
            val managers =
                restClient
                    .get()
                    .uri("/tenants/{tenantId}/managers", tenantId.toTypedString())
                    .retrieve()
                    .body<Array<String>>()

            // A missing body yields an empty set, and duplicate entries in the returned array
            // collapse into one.
            managers?.toSet() ?: emptySet()
        } catch (ex: RestClientException) {
            log.warn("getTenantManagers failed for tenant {}", tenantId, ex)
            emptySet()
        }

    companion object {
        private val log = LoggerFactory.getLogger(AdminConnector::class.java)
    }
}
