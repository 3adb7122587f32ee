/*
 * Exposes JSON endpoints under /internal/login-design for the tenant's and the platform's login
 * designs, which can be read, replaced or deleted, and for the product design, which can only be
 * read. The tenant handlers and the platform writes convert the request's JustAuthorizationContext
 * with toNonNullAuthContext before calling LoginDesignService. Every returned settings object is
 * turned into a LoginDesignPayload through fromSettings. The tenant and platform reads answer 204
 * No Content when the service finds no design, while the product read always answers 200. The
 * combined GET gathers all three layers into one payload and leaves absent layers as null.
 */
package de.braretix.authorization.controller.internal

import de.braretix.authorization.config.JustAuthorizationContext
import de.braretix.authorization.controller.AllLoginDesignsPayload
import de.braretix.authorization.controller.LoginDesignPayload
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
@RequestMapping(value = ["/internal/login-design"], produces = ["application/json"])
class InternalLoginDesignController(private val loginDesignService: LoginDesignService) {

    @GetMapping("/tenant")
    fun getTenantLoginDesign(
        authContext: JustAuthorizationContext,
    ): ResponseEntity<LoginDesignPayload> = loginDesignService.findTenantDesign(authContext.toNonNullAuthContext())?.let {
        ResponseEntity.ok(LoginDesignPayload.fromSettings(it))
    } ?: ResponseEntity.status(HttpStatus.NO_CONTENT).build()

    @PostMapping("/tenant")
    fun updateTenantLoginDesign(
        nullableTenantAuthCtx: JustAuthorizationContext,
        @RequestBody payload: LoginDesignPayload,
    ): ResponseEntity<LoginDesignPayload> {
        // The payload is sent to the service as received, and the response echoes the settings the
        // service returns rather than the request body.
        val authCtx = nullableTenantAuthCtx.toNonNullAuthContext()
        return loginDesignService.updateTenantDesign(authCtx, payload).let {
            ResponseEntity.ok(LoginDesignPayload.fromSettings(it))
        }
    }

    @DeleteMapping("/tenant")
    fun deleteTenantLoginDesign(
        authContext: JustAuthorizationContext,
    ): ResponseEntity<Void> {
        // Answers 204 as soon as the service call returns, without reporting anything about what
        // was removed.
        loginDesignService.deleteTenantDesign(authContext.toNonNullAuthContext())
        return ResponseEntity.noContent().build()
    }

    @GetMapping("/platform")
    fun getPlatformLoginDesign(): ResponseEntity<LoginDesignPayload> {
        // This read takes no auth context, so the result is the same whichever tenant asks.
        return loginDesignService.getPlatformDesign()?.let {
            ResponseEntity.ok(LoginDesignPayload.fromSettings(it))
        } ?: ResponseEntity.status(HttpStatus.NO_CONTENT).build()
    }

    @PostMapping("/platform")
    fun updatePlatformLoginDesign(
        authContext: JustAuthorizationContext,
        @RequestBody payload: LoginDesignPayload,
    ): ResponseEntity<LoginDesignPayload> {
        val authCtx = authContext.toNonNullAuthContext()
        return loginDesignService.updatePlatformDesign(authCtx, payload).let {
            ResponseEntity.ok(LoginDesignPayload.fromSettings(it))
        }
    }

    @DeleteMapping("/platform")
    fun deletePlatformLoginDesign(
        authContext: JustAuthorizationContext,
    ): ResponseEntity<Void> {
        loginDesignService.deletePlatformDesign(authContext.toNonNullAuthContext())
        return ResponseEntity.noContent().build()
    }

    @GetMapping("/product")
    fun getProductLoginDesign(): ResponseEntity<LoginDesignPayload> {
        // There is no empty branch, because the product design is converted and returned directly.
        return ResponseEntity.ok(LoginDesignPayload.fromSettings(loginDesignService.getProductDesign()))
    }

    @GetMapping
    fun getAllLoginDesigns(
        authContext: JustAuthorizationContext
    ): ResponseEntity<AllLoginDesignsPayload> {
        // Uses the same lookups as the single-layer GETs, but an absent layer becomes a null field
        // instead of a 204.
        val tenant = loginDesignService.findTenantDesign(authContext.toNonNullAuthContext())
            ?.let { LoginDesignPayload.fromSettings(it) }

        val platform = loginDesignService.getPlatformDesign()
            ?.let { LoginDesignPayload.fromSettings(it) }

        val product = LoginDesignPayload.fromSettings(loginDesignService.getProductDesign())

        return ResponseEntity.ok(AllLoginDesignsPayload(tenant, platform, product))
    }

}
