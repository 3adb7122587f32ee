@file:JvmName("ClientMetadataKt")

package de.braretix.authorization.sso

import de.braretix.authorization.id.TenantId
import org.springframework.security.oauth2.client.registration.ClientRegistration

/**
 * Starts empty, so any property the builder leaves unset stays absent, and its non-null getter
 * throws on read.
 */
inline fun buildClientMetadata(builder: ClientMetadata.() -> Unit): HashMap<String, Any?> {
    val metadata = ClientMetadata(mapOf())
    metadata.builder()
    return metadata
}

/**
 * Each accessor wraps a fresh copy of the registration's configuration metadata. Missing keys
 * throw just as the ClientMetadata getters do.
 */
fun ClientRegistration.defaultProvider(): Boolean {
    return ClientMetadata(providerDetails.configurationMetadata).defaultProvider
}

fun ClientRegistration.tenantId() : TenantId {
    return ClientMetadata(this.providerDetails.configurationMetadata).tenantId
}

fun ClientRegistration.targets() : Set<ClientTarget> {
    return ClientMetadata(this.providerDetails.configurationMetadata).targets
}

fun ClientRegistration.endSessionEndpoint() : String? {
    return ClientMetadata(this.providerDetails.configurationMetadata).endSessionEndpoint
}

fun ClientRegistration.enabled() : Boolean {
    return ClientMetadata(this.providerDetails.configurationMetadata).enabled
}
