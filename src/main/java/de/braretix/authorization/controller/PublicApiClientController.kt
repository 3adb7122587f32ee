/*
 * Exposes JSON endpoints under /api/publicApi to create, update, list and delete public API
 * clients, and to issue a new client secret. Every handler first calls the tenant-manager check
 * and discards its result. It then delegates to the public API service and passes along the whole
 * auth context.
 */
package de.braretix.authorization.controller

import de.braretix.authorization.config.JustAuthorizationContext
import de.braretix.authorization.oauth2.client.PublicApiService
import org.springframework.http.MediaType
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
@RequestMapping(value = ["/api/publicApi"], produces = [MediaType.APPLICATION_JSON_VALUE])
class PublicApiClientController(
    val publicApiService: PublicApiService
) {

    /**
     * Creation and secret regeneration answer with the create-response type, while update and
     * listing answer with PublicApiClient.
     */
    @PostMapping(value = ["/client"])
    fun generateClient(
        @RequestBody publicApiRequest: PublicApiClientCreateRequest,
        authContext: JustAuthorizationContext,
    ): PublicApiClientCreateResponse {
        authContext.checkTenantManager()
        return publicApiService.createClient(publicApiRequest, authContext)
    }

    /**
     * Update uses POST with the client id in the path, whereas delete takes the id as a query
     * parameter.
     */
    @PostMapping(value = ["/client/{clientId}"])
    fun updateClient(
        @PathVariable clientId: String,
        @RequestBody publicApiRequest: PublicApiClientUpdateRequest,
        authContext: JustAuthorizationContext,
    ): PublicApiClient {
        authContext.checkTenantManager()
        return publicApiService.updateClient(clientId, publicApiRequest, authContext)
    }

    @GetMapping("/clients")
    fun getAllClients(
        authContext: JustAuthorizationContext,
    ): List<PublicApiClient> {
        authContext.checkTenantManager()
        return publicApiService.getAllClients(authContext)
    }

    /**
     * Returns no body, and the client id is a required request parameter by Spring's default.
     */
    @DeleteMapping("/client")
    fun deleteClient(
        @RequestParam clientId: String,
        authContext: JustAuthorizationContext,
    ) {
        authContext.checkTenantManager()
        publicApiService.deleteClient(clientId, authContext)
    }

    /**
     * Uses PUT with no request body, and the new secret comes back in the same response type used
     * at creation.
     */
    @PutMapping(value = ["/client/{clientId}/generateNewSecret"])
    fun generateNewSecret(
        @PathVariable clientId: String,
        authContext: JustAuthorizationContext,
    ): PublicApiClientCreateResponse {
        authContext.checkTenantManager()
        return publicApiService.generateNewClientSecret(clientId, authContext)
    }

}
