/*
 * Follows a tenant's SCIM token from creation to deletion. The token returned at creation is read
 * back masked through /api and in full through /internal. Introspection reports it active with the
 * manager's tenant. After deletion, both introspection and a resource-server endpoint reject it.
 * Each test uses a fresh tenant and a manager of that tenant.
 */
package de.braretix.authorization

import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import java.util.UUID

class ApiScimTokenTest : ApiTestBase() {
    @Test
    fun `a tenant manager creates, reads masked and deletes the SCIM token, which the introspection accepts meanwhile`() {
        val tenant = UUID.randomUUID()
        val manager = caller(tenant, manager = true)
        val created = manager.call("POST", "/api/scim/token")
        assertThat(created.statusCode()).withFailMessage(created.body()).isEqualTo(200)
        val token = json(created.body())["token"] as String
        // The full token has 64 characters. The masked form read next must not contain its middle
        // part, the characters at indexes 8 to 55.
        assertThat(token).hasSize(64)

        val masked = json(manager.call("GET", "/api/scim/token").body())["token"] as String
        assertThat(masked).isNotEqualTo(token).doesNotContain(token.substring(8, 56))
        assertThat(introspect(token)).containsEntry("active", true).containsEntry("tenantId", "TENANT,$tenant")
        // As a bearer token it authenticates at this server's resource-server endpoints: /userinfo knows the caller
        // and only misses the openid scope, where an unknown token is rejected as invalid.
        val userinfo = { Browser().get("/userinfo", "Authorization", "Bearer $token") }
        // A 403 with insufficient_scope shows the token was recognised. After the deletion below
        // the same call gets 401 instead.
        assertThat(userinfo().let { it.statusCode() to it.body() }).isEqualTo(403 to """{"error":"insufficient_scope"}""")

        assertThat(manager.call("DELETE", "/api/scim/token").statusCode()).isEqualTo(200)
        // Once the token is deleted, the GET answers with an empty body rather than an error
        // status.
        assertThat(manager.call("GET", "/api/scim/token").body()).isEmpty()
        assertThat(introspect(token)).containsEntry("active", false)
        assertThat(userinfo().statusCode()).isEqualTo(401)
    }

    @Test
    fun `internal SCIM token serves the manager of the JWT unmasked and refuses other users and calls without a JWT`() {
        val tenant = UUID.randomUUID()
        val manager = caller(tenant, manager = true)
        val token = json(manager.call("POST", "/internal/scim/token").body())["token"] as String
        // The internal read returns exactly the created token, unlike the masked /api read.
        assertThat(json(manager.call("GET", "/internal/scim/token").body())).containsEntry("token", token)

        val user = caller(tenant)
        assertThat(user.call("GET", "/internal/scim/token").statusCode()).isEqualTo(403)
        assertThat(user.call("POST", "/api/scim/token").statusCode()).isEqualTo(403)
        assertThat(anonymous("GET", "/internal/scim/token").statusCode()).isEqualTo(401)
        assertThat(manager.call("DELETE", "/internal/scim/token").statusCode()).isEqualTo(200)
        assertThat(introspect(token)).containsEntry("active", false)
    }
}
