package de.braretix.authorization

import de.braretix.authorization.standin.StandIns
import de.braretix.jwtfilter.generator.JwtClaimsBuilder
import de.braretix.jwtfilter.generator.JwtGenerator
import org.springframework.beans.factory.annotation.Autowired
import java.util.UUID

/** Callers of the /api and /internal endpoints: users of the user backend holding a JWT as the gateway passes it on. */
abstract class ApiTestBase : OAuth2IntegrationTest() {
    @Autowired
    lateinit var jwtGenerator: JwtGenerator

    /** A logged-in caller: its profile, its tenant and a JWT naming both and a login. */
    inner class Caller(val name: String, val profileId: Long, val tenantId: UUID, val loginId: UUID = UUID.randomUUID()) {
        val jwt: String = jwtGenerator.generateJWT(
            JwtClaimsBuilder().withLifetime(10).withSubject("$profileId")
                .withCustomClaim("tenantId", "TENANT,$tenantId").withCustomClaim("login_id", "$loginId")
        )
        val browser = Browser(tenantId.toString())

        /** A JSON call with the JWT in the just-token header. */
        fun call(method: String, path: String, json: String? = null) =
            browser.send(method, path, json, "just-token", jwt, "Accept", "application/json")
    }

    /** A new user of the tenant; "superAdmin" grants the super-admin role, "manager" makes it manager of its tenant. */
    fun caller(tenantId: UUID = StandIns.TENANT_ID, superAdmin: Boolean = false, manager: Boolean = false): Caller {
        val name = "api-" + UUID.randomUUID().toString().take(8)
        val id = standIns.services.addUser(tenantId, name, "password", "$name@example.com", "Api", "User")
        if (superAdmin) standIns.services.grantSuperAdmin(id)
        if (manager) standIns.services.addManager("TENANT,$tenantId", id)
        return Caller(name, id, tenantId)
    }

    /** A JSON call of an internal caller without a JWT. */
    fun anonymous(method: String, path: String, json: String? = null, tenantId: UUID = StandIns.TENANT_ID) =
        Browser(tenantId.toString()).send(method, path, json, "Accept", "application/json")
}
