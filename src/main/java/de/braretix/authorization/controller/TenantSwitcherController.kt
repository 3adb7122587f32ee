/*
 * Serves a PUT endpoint that moves the caller to another tenant by handing the requested tenant
 * id, the caller's authorization context and the servlet response to the tenant service. When
 * subdomains are enabled and the current request already resolves to a tenant, the switch is
 * refused before the service is reached.
 */
package de.braretix.authorization.controller

import de.braretix.authorization.config.JustAuthorizationContext
import de.braretix.authorization.connector.JustCommonConfig
import de.braretix.authorization.id.TenantId
import de.braretix.authorization.tenant.TenantService
import de.braretix.authorization.util.CurrentRequest

import jakarta.servlet.http.HttpServletResponse

import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.security.access.AccessDeniedException
import org.springframework.web.bind.annotation.PutMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/api/tenant")
class TenantSwitcherController(
    private val tenantService: TenantService,
    private val currentRequest: CurrentRequest,
    private val commonConfig: JustCommonConfig
) {

    @PutMapping("/change")
    fun switchToTenant(@RequestParam("tenantId") newTenantId: TenantId, authContext: JustAuthorizationContext, response: HttpServletResponse): ResponseEntity<Unit> {
        // Both conditions must hold to block the switch: with subdomains disabled, or with no
        // tenant on the current request, the call goes through.
        if (commonConfig.subdomainsEnabled && currentRequest.tenantId != null) {
            // When subdomains are enabled switching the tenant is not allowed
            throw AccessDeniedException("Switching tenant is not allowed on subdomain")
        }
        // The response is passed along so the service can act on it directly; the controller
        // itself only reports success.
        tenantService.switchTenant(authContext, newTenantId, response)
        // The body is empty and the status is always 200 here; refusals surface as the
        // AccessDeniedException above or as whatever the service throws.
        return ResponseEntity(HttpStatus.OK)
    }
}
