/*
 * Adapts the Spring Authorization Server client repository contract by passing each save and
 * lookup straight to the injected ExposedRegisteredClientRepository.
 */
package de.braretix.authorization.oauth2.client

import org.springframework.security.oauth2.server.authorization.client.RegisteredClient
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository
import org.springframework.stereotype.Component

@Component
class JustRegisteredClientRepository(
    private val exposedRegisteredClientRepository: ExposedRegisteredClientRepository
) : RegisteredClientRepository {
    override fun save(registeredClient: RegisteredClient) {
        exposedRegisteredClientRepository.save(registeredClient)
    }

    /**
     * Nullable return: a missing client comes back as null rather than an exception, as the
     * interface allows.
     */
    override fun findById(id: String): RegisteredClient? {
        return exposedRegisteredClientRepository.findById(id)
    }

    override fun findByClientId(clientId: String): RegisteredClient? {
        return exposedRegisteredClientRepository.findByClientId(clientId)
    }

}
