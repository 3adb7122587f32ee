/*
 * Wraps a provider's configuration metadata in a HashMap copy that exposes typed properties, each
 * read and written under a fixed string key. Each ClientRegistration extension copies
 * providerDetails.configurationMetadata into a new ClientMetadata and reads one property, so
 * nothing is written back to the registration. buildClientMetadata starts from an empty map,
 * applies the builder lambda and returns the filled map. Getters cast with `as`, so a missing
 * tenantId, targets or defaultProvider entry, or a value of another type, throws when read, while
 * a missing endSessionEndpoint reads as null.
 */
package de.braretix.authorization.sso

import de.braretix.authorization.id.TenantId
import org.springframework.security.oauth2.client.registration.ClientRegistration

/**
 * The HashMap constructor copies baseItems, so later puts change only this map, never the source
 * map.
 */
class ClientMetadata(baseItems: Map<String, Any?>) : HashMap<String, Any?>(baseItems) {

    companion object {
        private const val TENANT_ID_METADATA_KEY = "tenantId"
        private const val CLIENT_TARGET_METADATA_KEY = "targets"
        private const val DEFAULT_PROVIDER_METADATA_KEY = "defaultProvider"
        private const val END_SESSION_ENDPOINT_KEY = "end_session_endpoint"

        private const val ENABLED = "enabled"
    }

    var tenantId: TenantId
        @Suppress("UNCHECKED_CAST")
        get() = get(TENANT_ID_METADATA_KEY) as TenantId
        set(value) {
            put(TENANT_ID_METADATA_KEY, value)
        }

    /**
     * The unchecked cast does not check the element type because of erasure, so a set holding
     * other objects fails only when an element is used as ClientTarget.
     */
    var targets: Set<ClientTarget>
        @Suppress("UNCHECKED_CAST")
        get() = get(CLIENT_TARGET_METADATA_KEY) as Set<ClientTarget>
        set(value) {
            put(CLIENT_TARGET_METADATA_KEY, value)
        }

    var defaultProvider: Boolean
        @Suppress("UNCHECKED_CAST")
        get() = get(DEFAULT_PROVIDER_METADATA_KEY) as Boolean
        set(value) {
            put(DEFAULT_PROVIDER_METADATA_KEY, value)
        }

    var endSessionEndpoint: String?
        @Suppress("UNCHECKED_CAST")
        get() = get(END_SESSION_ENDPOINT_KEY) as String?
        set(value) {
            put(END_SESSION_ENDPOINT_KEY, value)
        }

    // Missing or non-boolean values count as enabled
    var enabled: Boolean
        get() = get(ENABLED) as? Boolean ?: true
        set(value) {
            put(ENABLED, value)
        }
}

/**
 * Returns the ClientMetadata itself typed as a plain map, e.g. setting tenantId and enabled =
 * false gives entries under "tenantId" and "enabled".
 */
inline fun buildClientMetadata(builder: ClientMetadata.() -> Unit): HashMap<String, Any?> {
    val metadata = ClientMetadata(mapOf())
    metadata.builder()
    return metadata
}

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
