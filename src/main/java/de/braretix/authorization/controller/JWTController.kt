/*
 * Issues a JWT for the caller's authorization context on GET /api/jwt, then invalidates any
 * existing HTTP session.
 */
package de.braretix.authorization.controller

import de.braretix.authorization.config.JustAuthorizationContext
import de.braretix.authorization.token.JWTService
import jakarta.servlet.http.HttpServletRequest
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestMethod
import org.springframework.web.bind.annotation.ResponseBody
import org.springframework.web.bind.annotation.RestController
import tools.jackson.databind.ObjectMapper

@RestController
@RequestMapping("/api/jwt")
class JWTController(
    private val jwtService: JWTService,
    private val objectMapper: ObjectMapper,
) {
    @RequestMapping(method = [RequestMethod.GET], produces = ["application/json"])
    @ResponseBody
    fun getJWT(
        authContext: JustAuthorizationContext,
        request: HttpServletRequest,
    ): String {
        val justId = jwtService.createJwt(authContext)

        // Passing false returns null instead of creating a session, so a request without one skips
        // invalidation rather than creating a session only to end it.
        val session = request.getSession(false)
        session?.invalidate()

        // Whatever createJwt returns is serialized to JSON, so the response shape follows that
        // type.
        return objectMapper.writeValueAsString(justId)
    }
}
