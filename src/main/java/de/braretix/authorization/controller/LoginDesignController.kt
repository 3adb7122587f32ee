/*
 * Exposes the login screen designs over a JSON REST API at three levels: tenant, platform and
 * product. Every response body is built with LoginDesignPayload.fromSettings from the settings the
 * service returns. Tenant and platform designs may be missing, and their GET endpoints then answer
 * 204. The product design is converted without a null check. Every tenant endpoint and every
 * platform write or delete passes the converted authorization context to the service. The platform
 * and product reads take no context.
 */
package de.braretix.authorization.controller

import de.braretix.authorization.config.JustAuthorizationContext
import de.braretix.authorization.logindesign.LoginDesignService

import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping(value = ["/api/login-design"], produces = ["application/json"])
class LoginDesignController(
    private val loginDesignService: LoginDesignService,
) {

    /**
     * Retrieve the tenant specific login screen design.
     *
     * Returns `204 NO_CONTENT` when no design has been configured for the tenant.
     */
    @GetMapping("/tenant")
    fun getTenantLoginDesign(authContext: JustAuthorizationContext): ResponseEntity<LoginDesignPayload> {
        // A null result means no tenant design is configured and maps to 204 below.
        val settings = loginDesignService.findTenantDesign(authContext.toNonNullAuthContext())
        return if (settings == null) {
            ResponseEntity.status(HttpStatus.NO_CONTENT).build()
        } else {
            ResponseEntity.ok(LoginDesignPayload.fromSettings(settings))
        }
    }

    /**
     * Update the tenant specific login screen design.
     */
    @PostMapping("/tenant")
    fun updateTenantLoginDesign(
        nullableTenantAuthCtx: JustAuthorizationContext,
        @RequestBody payload: LoginDesignPayload,
    ): ResponseEntity<LoginDesignPayload> {
        val authCtx = nullableTenantAuthCtx.toNonNullAuthContext()
        // The response echoes the settings returned by the service, not the request payload. Any
        // changes the service makes to the stored design show up in the reply.
        val updated = loginDesignService.updateTenantDesign(authCtx, payload)
        return ResponseEntity.ok(LoginDesignPayload.fromSettings(updated))
    }

    /**
     * Remove the tenant specific login screen design.
     */
    @DeleteMapping("/tenant")
    fun deleteTenantLoginDesign(authContext: JustAuthorizationContext): ResponseEntity<Unit> {
        // Answers 204 once the service call returns. The controller does not check whether a
        // design existed.
        loginDesignService.deleteTenantDesign(authContext.toNonNullAuthContext())
        return ResponseEntity.noContent().build()
    }

    /**
     * Retrieve the platform login screen design.
     *
     * Returns `204 NO_CONTENT` when no design has been configured for the platform.
     */
    @GetMapping("/platform")
    fun getPlatformLoginDesign(): ResponseEntity<LoginDesignPayload> {
        // Needs no authorization context, unlike the platform update and delete.
        val platformDesign = loginDesignService.getPlatformDesign()
        return if (platformDesign != null) {
            ResponseEntity.ok(LoginDesignPayload.fromSettings(platformDesign))
        } else {
            ResponseEntity.status(HttpStatus.NO_CONTENT).build()
        }
    }

    /**
     * Update the platform login screen design.
     */
    @PostMapping("/platform")
    fun updatePlatformLoginDesign(
        authContext: JustAuthorizationContext,
        @RequestBody payload: LoginDesignPayload,
    ): ResponseEntity<LoginDesignPayload> {
        // Mirrors the tenant update: the stored result, not the posted payload, is returned.
        return ResponseEntity.ok(
            LoginDesignPayload.fromSettings(
                loginDesignService.updatePlatformDesign(authContext.toNonNullAuthContext(), payload)
            )
        )
    }

    /**
     * Remove the platform login screen design.
     */
    @DeleteMapping("/platform")
    fun deletePlatformLoginDesign(authContext: JustAuthorizationContext): ResponseEntity<Unit> {
        loginDesignService.deletePlatformDesign(authContext.toNonNullAuthContext())
        return ResponseEntity.noContent().build()
    }

    /**
     * Retrieve the product login screen design.
     */
    @GetMapping("/product")
    fun getProductLoginDesign(): ResponseEntity<LoginDesignPayload> {
        // No null check, so this endpoint answers 200 with a body whenever the service returns.
        val design = loginDesignService.getProductDesign()
        return ResponseEntity.ok(LoginDesignPayload.fromSettings(design))
    }

    /**
     * Retrieve the tenant, platform and product login screen designs in one call.
     */
    @GetMapping
    fun getAllLoginDesigns(authContext: JustAuthorizationContext): ResponseEntity<AllLoginDesignsPayload> {
        // Here a missing tenant or platform design stays null inside a 200 response rather than
        // producing 204. For a tenant with no design under a configured platform, tenant is null
        // while platform and product are filled.
        val tenant = loginDesignService.findTenantDesign(authContext.toNonNullAuthContext())?.let {
            LoginDesignPayload.fromSettings(it)
        }
        val platform = loginDesignService.getPlatformDesign()?.let {
            LoginDesignPayload.fromSettings(it)
        }
        val product = LoginDesignPayload.fromSettings(loginDesignService.getProductDesign())
        return ResponseEntity.ok(
            AllLoginDesignsPayload(
                tenant = tenant,
                platform = platform,
                product = product,
            )
        )
    }
}
