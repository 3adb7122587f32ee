/*
 * Drives the public API client endpoints over HTTP. A manager caller from ApiTestBase creates a
 * client, and the client's id and secret are traded for a token at /oauth2/token. Introspection
 * then shows whether that token is still active. The first test carries one client through list,
 * update, secret renewal and deletion in that order, since each step reuses the id and secret of
 * the step before. The second test repeats creation on the /internal paths and checks which
 * callers are refused.
 */
package de.braretix.authorization

import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import java.util.UUID

class ApiPublicApiTest : ApiTestBase() {
    /**
     * The name is sent with surrounding spaces so the test can check that it comes back trimmed as
     * "Reader". redirectUris is empty because the client credentials grant redirects nowhere.
     */
    private val request = """{"clientName":" Reader ","redirectUris":[],"authorizationGrantTypes":["CLIENT_CREDENTIALS"],"scopes":["PEOPLE_READ"]}"""

    /**
     * A client credentials grant with the id and secret as HTTP Basic. The status of the answer
     * tells whether the pair is accepted right now: 200 if it is, 401 if it is not.
     */
    private fun token(clientId: String, secret: String) = Browser().postForm(
        "/oauth2/token", mapOf("grant_type" to "client_credentials", "scope" to "user:people.read"),
        "Authorization", basic(clientId, secret),
    )

    @Test
    fun `a tenant manager creates, lists, updates, renews the secret of and deletes a public API client`() {
        // The tenant is random, so the client list of this tenant holds only this test's client.
        // The empty list checked after the deletion relies on this.
        val manager = caller(UUID.randomUUID(), manager = true)
        val created = manager.call("POST", "/api/publicApi/client", request)
        assertThat(created.statusCode()).withFailMessage(created.body()).isEqualTo(200)
        val clientId = json(created.body())["clientId"] as String
        val secret = json(created.body())["clientSecret"] as String
        assertThat(json(created.body())).containsEntry("clientName", "Reader")
        val token = token(clientId, secret)
        assertThat(token.statusCode()).withFailMessage(token.body()).isEqualTo(200)
        val accessToken = json(token.body())["access_token"] as String
        // The token issued before the changes is kept, so that the last introspection can show
        // that deleting the client deactivates it.
        assertThat(introspect(accessToken)).containsEntry("active", true)

        assertThat(manager.call("GET", "/api/publicApi/clients").body()).contains(clientId)
        val updated = manager.call(
            "POST", "/api/publicApi/client/$clientId",
            """{"clientName":"Writer","authorizationGrantTypes":["CLIENT_CREDENTIALS"],"scopes":["PEOPLE_READ","PEOPLE_WRITE"]}""",
        )
        assertThat(updated.statusCode()).withFailMessage(updated.body()).isEqualTo(200)
        assertThat(json(updated.body())).containsEntry("clientName", "Writer")
        assertThat(json(updated.body())["scopes"] as List<*>).containsExactlyInAnyOrder("PEOPLE_READ", "PEOPLE_WRITE")

        val renewed = manager.call("PUT", "/api/publicApi/client/$clientId/generateNewSecret")
        assertThat(renewed.statusCode()).withFailMessage(renewed.body()).isEqualTo(200)
        // Renewing replaces the secret. The old secret now fails with 401, while the one from the
        // renewal answer gets a token.
        assertThat(token(clientId, secret).statusCode()).isEqualTo(401)
        assertThat(token(clientId, json(renewed.body())["clientSecret"] as String).statusCode()).isEqualTo(200)

        // The deletion takes the client id as a query parameter, not as part of the path.
        assertThat(manager.call("DELETE", "/api/publicApi/client?clientId=$clientId").statusCode()).isEqualTo(200)
        assertThat(manager.call("GET", "/api/publicApi/clients").body()).isEqualTo("[]")
        assertThat(introspect(accessToken)).containsEntry("active", false)
    }

    @Test
    fun `internal public API serves the manager of the JWT and refuses other users and calls without a JWT`() {
        val tenant = UUID.randomUUID()
        val manager = caller(tenant, manager = true)
        val created = manager.call("POST", "/internal/publicApi/client", request)
        assertThat(created.statusCode()).withFailMessage(created.body()).isEqualTo(200)
        val clientId = json(created.body())["clientId"] as String
        assertThat(manager.call("GET", "/internal/publicApi/clients").body()).contains(clientId)

        val user = caller(tenant)
        // A plain user of the same tenant is refused with 403 on both the internal path and the
        // /api path. A call with no JWT at all gets 401.
        assertThat(user.call("GET", "/internal/publicApi/clients").statusCode()).isEqualTo(403)
        assertThat(user.call("POST", "/api/publicApi/client", request).statusCode()).isEqualTo(403)
        assertThat(anonymous("GET", "/internal/publicApi/clients").statusCode()).isEqualTo(401)
        assertThat(manager.call("DELETE", "/internal/publicApi/client?clientId=$clientId").statusCode()).isEqualTo(200)
    }
}
