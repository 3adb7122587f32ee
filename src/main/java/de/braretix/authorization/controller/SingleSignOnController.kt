/*
 * Serves the single-sign-on admin API under /api/sso. It lists, creates, updates and deletes a
 * tenant's identity provider configurations, sets or clears the default provider, and resolves
 * provider details from an issuer URI. Every handler starts with checkTenantManager, and all but
 * the issuer lookup scope the service call to the tenant id it returns. Configurations come back
 * as IdentityProviderConfig and are turned into IdentityProviderResponse by the private toResponse
 * extension, which masks secrets and computes the redirect URI. The exception handler converts an
 * IdentityProviderConfigurationException thrown from any handler here into a status and error
 * body.
 */
package de.braretix.authorization.controller

import de.braretix.authorization.config.JustAuthorizationContext
import de.braretix.authorization.sso.IdpConfigurationService
import de.braretix.authorization.sso.model.ApiErrorResponse
import de.braretix.authorization.sso.model.CreateIdentityProviderRequest
import de.braretix.authorization.sso.model.IdentityProviderConfig
import de.braretix.authorization.sso.model.IdentityProviderConfigurationException
import de.braretix.authorization.sso.model.IdentityProviderResponse
import de.braretix.authorization.sso.model.ResolveIssuerRequest
import de.braretix.authorization.sso.model.ResolveIssuerResponse
import de.braretix.authorization.sso.model.SingleSignOnPageDataResponse
import de.braretix.authorization.sso.model.UpdateIdentityProviderRequest
import de.braretix.authorization.util.maskSecret
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.ExceptionHandler
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.PutMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.ResponseStatus
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping(value = ["/api/sso"], produces = ["application/json"])
class SingleSignOnController(
    private val idpConfigurationService: IdpConfigurationService,
) {
    @GetMapping
    fun getPageData(
        authContext: JustAuthorizationContext,
    ): SingleSignOnPageDataResponse {
        val tenantId = authContext.checkTenantManager()
        // origin comes from the tenant service reached through idpConfigurationService, not from
        // the request.
        return SingleSignOnPageDataResponse(
            origin = idpConfigurationService.tenantService.buildDefaultTargetUrl(),
            identityProviders = idpConfigurationService.findConfigurationsByTenantId(tenantId).map { it.toResponse() },
        )
    }

    @PostMapping("/providers")
    fun createProvider(
        @RequestBody request: CreateIdentityProviderRequest,
        authContext: JustAuthorizationContext,
    ): IdentityProviderResponse {
        val tenantId = authContext.checkTenantManager()
        return idpConfigurationService.createConfiguration(tenantId, request).toResponse()
    }

    @PutMapping("/providers/{id}")
    fun updateProvider(
        @PathVariable id: String,
        @RequestBody request: UpdateIdentityProviderRequest,
        authContext: JustAuthorizationContext,
    ): IdentityProviderResponse {
        val tenantId = authContext.checkTenantManager()
        return idpConfigurationService.updateConfiguration(tenantId, id, request).toResponse()
    }

    @DeleteMapping("/providers/{id}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    fun deleteProvider(
        @PathVariable id: String,
        authContext: JustAuthorizationContext,
    ) {
        val tenantId = authContext.checkTenantManager()
        idpConfigurationService.deleteConfiguration(tenantId, id)
    }

    @PutMapping("/providers/{id}/default")
    fun setDefaultProvider(
        @PathVariable id: String,
        authContext: JustAuthorizationContext,
    ): List<IdentityProviderResponse> {
        val tenantId = authContext.checkTenantManager()
        // Returns the list the service yields after the change, mapped to responses, so the client
        // sees provider states after the change in one call.
        return idpConfigurationService
            .setAsDefaultProvider(tenantId, id)
            .map { it.toResponse() }
    }

    @DeleteMapping("/default-provider")
    fun clearDefaultProvider(authContext: JustAuthorizationContext): List<IdentityProviderResponse> {
        val tenantId = authContext.checkTenantManager()

        return idpConfigurationService
            .clearDefaultProvider(tenantId)
            .map { it.toResponse() }
    }

    @PostMapping("/resolve-from-issuer")
    fun resolveFromIssuer(
        @RequestBody request: ResolveIssuerRequest,
        authContext: JustAuthorizationContext,
    ): ResolveIssuerResponse {
        // The returned tenant id is ignored, since the issuer lookup takes only the URI.
        authContext.checkTenantManager()
        return idpConfigurationService.resolveFromIssuer(request.issuerUri)
    }

    /**
     * Takes the HTTP status, errorCode and message from the exception, so each failure reaches the
     * client with the status the service chose.
     */
    @ExceptionHandler(IdentityProviderConfigurationException::class)
    fun handleIdentityProviderConfigurationException(ex: IdentityProviderConfigurationException): ResponseEntity<ApiErrorResponse> =
        ResponseEntity
            .status(ex.status)
            .body(
                ApiErrorResponse(
                    errorCode = ex.errorCode,
                    message = ex.message,
                ),
            )

    private fun IdentityProviderConfig.toResponse() =
        IdentityProviderResponse(
            id = id,
            idpName = idpName,
            clientId = clientId,
            clientSecret = clientSecret?.takeIf { it.isNotBlank() }?.maskSecret(),
            redirectUri = idpConfigurationService.createDisplayRedirectUri(id),
            userNameAttribute = userNameAttribute,
            scope = scope.takeIf { it.isNotEmpty() }?.joinToString(","),
            issuerUri = issuerUri,
            authorizationUri = authorizationUri,
            tokenUri = tokenUri,
            userInfoUri = userInfoUri,
            jwkSetUri = jwkSetUri,
            targets = targets,
            defaultProvider = defaultProvider,
            enabled = enabled,
            endSessionEndpoint = endSessionEndpoint,
            clientSecretExpiresAt = clientSecretExpiresAt?.epochSecond,
        )
}
