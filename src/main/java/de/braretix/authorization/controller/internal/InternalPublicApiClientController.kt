/*
 * Exposes internal JSON endpoints under /internal/publicApi for creating, listing, updating and
 * deleting public API clients, and for replacing their secrets. Each handler passes its inputs,
 * together with the caller's JustAuthorizationContext, straight to PublicApiService and returns
 * that result unchanged. No checks or mapping happen here. Creating a client and replacing a
 * secret return PublicApiClientCreateResponse, while update and list return PublicApiClient.
 */
package de.braretix.authorization.controller.internal

import de.braretix.authorization.config.JustAuthorizationContext
import de.braretix.authorization.controller.PublicApiClient
import de.braretix.authorization.controller.PublicApiClientCreateRequest
import de.braretix.authorization.controller.PublicApiClientCreateResponse
import de.braretix.authorization.controller.PublicApiClientUpdateRequest
import de.braretix.authorization.oauth2.client.PublicApiService

import javax.annotation.Nonnull

import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.PutMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping(value = ["/internal/publicApi"], produces = ["application/json"])
class InternalPublicApiClientController(
    val publicApiService: PublicApiService
) {

    @Nonnull
    @PostMapping("/client")
    fun generateClient(
        @RequestBody publicApiRequest: PublicApiClientCreateRequest,
        authContext: JustAuthorizationContext
    ): PublicApiClientCreateResponse {
        return publicApiService.createClient(publicApiRequest, authContext)
    }

    /**
     * Update is a POST like create. The two differ only by the clientId path segment, so /client
     * and /client/{clientId} must stay distinct.
     */
    @Nonnull
    @PostMapping("/client/{clientId}")
    fun updateClient(
        @PathVariable clientId: String,
        @RequestBody publicApiRequest: PublicApiClientUpdateRequest,
        authContext: JustAuthorizationContext
    ): PublicApiClient {
        return publicApiService.updateClient(clientId, publicApiRequest, authContext)
    }

    @GetMapping(value = ["/clients"])
    fun getAllClients(authContext: JustAuthorizationContext): List<PublicApiClient> {
        return publicApiService.getAllClients(authContext)
    }

    /**
     * The client id comes from a query parameter here, not the path. For example: DELETE
     * /internal/publicApi/client?clientId=abc.
     */
    @DeleteMapping(value = ["/client"])
    fun deleteClient(
        @RequestParam clientId: String,
        authContext: JustAuthorizationContext
    ) {
        publicApiService.deleteClient(clientId, authContext)
    }

    /**
     * Uses PUT and returns the create response type, which is the one that carries a clientSecret
     * field.
     */
    @PutMapping(value = ["/client/{clientId}/generateNewSecret"])
    fun generateNewSecret(
        @PathVariable clientId: String,
        authContext: JustAuthorizationContext
    ): PublicApiClientCreateResponse {
        return publicApiService.generateNewClientSecret(clientId, authContext)
    }
}
