@file:JvmName("IdpConfigurationServiceKt")

package de.braretix.authorization.idpconfiguration

import de.braretix.authorization.id.TenantId
import org.springframework.security.oauth2.client.registration.ClientRegistration

/**
 * The cast throws if the "tenantId" entry is missing or is not a TenantId.
 */
fun ClientRegistration.tenantId(): TenantId = providerDetails.configurationMetadata["tenantId"] as TenantId
