/*
 * Runs each token flow of the authorization server end to end over HTTP, using codeFlow,
 * introspect, basic and json from OAuth2IntegrationTest. Answers are checked by status, OAuth2
 * error code and introspected claims. Each test creates its own users with newUser, so no test
 * reuses another's tokens. Two tests reach past HTTP: they move expiry columns in
 * justauth.oauth2_authorization into the past through JdbcClient, then check that the server
 * refuses what has expired.
 */
package de.braretix.authorization

import de.braretix.authorization.standin.StandIns
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.jdbc.core.simple.JdbcClient
import java.net.URI
import java.util.Base64
import java.util.UUID

/** The authorization server's token flows, as a client (the gateway, the app, a public-API client) uses them. */
class OAuth2FlowsTest : OAuth2IntegrationTest() {
    /**
     * Used only to push stored expiry columns into the past, so the SQL must use the server's
     * table and column names.
     */
    @Autowired
    lateinit var jdbc: JdbcClient

    @Test
    fun `authorization code flow of the login client gives access, refresh and id token`() {
        // With the default login client and scope openid, the code is swapped using the client
        // secret. The answer must hold an id_token besides the access and refresh tokens, and
        // report the scope as openid.
        val tokens = codeFlow(newUser())
        assertThat(tokens.keys).contains("access_token", "refresh_token", "id_token")
        assertThat(tokens["scope"]).isEqualTo("openid")
    }

    @Test
    fun `password grant of a public-API client logs the user in at the user backend`() {
        val user = newUser()
        // Created through the manager API with only the PASSWORD grant and the PEOPLE_READ scope,
        // so the requests below test what this client may and may not ask for.
        val client = publicApiClient("PASSWORD")
        val answer = Browser().postForm(
            "/oauth2/token",
            mapOf("grant_type" to "password", "username" to user, "password" to "password", "scope" to "user:people.read"),
            "Authorization", basic(client.first, client.second),
        )
        assertThat(answer.statusCode()).withFailMessage(answer.body()).isEqualTo(200)
        // Introspection shows that the token carries the user's name and the tenant as a
        // TENANT,<id> string.
        val introspected = introspect(json(answer.body())["access_token"] as String)
        assertThat(introspected["username"]).isEqualTo(user)
        assertThat(introspected["tenantId"]).isEqualTo("TENANT,${StandIns.TENANT_ID}")

        val wrong = Browser().postForm(
            "/oauth2/token", mapOf("grant_type" to "password", "username" to user, "password" to "wrong"),
            "Authorization", basic(client.first, client.second), "Accept", "application/json",
        )
        // The user backend's refusal is no OAuth2 error: it reaches the chain's entry point, a bare 401 for JSON.
        assertThat(wrong.statusCode()).isEqualTo(401)
        // user:news.read was not registered for this client, which only has PEOPLE_READ, so the
        // token endpoint answers invalid_scope.
        val unregisteredScope = Browser().postForm(
            "/oauth2/token", mapOf("grant_type" to "password", "username" to user, "password" to "password", "scope" to "user:news.read"),
            "Authorization", basic(client.first, client.second),
        )
        assertThat(json(unregisteredScope.body())["error"]).isEqualTo("invalid_scope")
    }

    @Test
    fun `refresh for the login client and for the mobile client without secret, old token within its grace period`() {
        // The refresh token from a fresh code flow is swapped using the login client's Basic
        // credentials.
        val desktop = Browser().postForm(
            "/oauth2/token", mapOf("grant_type" to "refresh_token", "refresh_token" to codeFlow(newUser())["refresh_token"] as String),
            "Authorization", basic("just-auth-login", LOGIN_SECRET),
        )
        assertThat(desktop.statusCode()).withFailMessage(desktop.body()).isEqualTo(200)

        // Two UUID strings give a 72-character verifier, inside PKCE's range of 43 to 128
        // characters. codeFlow then sends the S256 challenge and later the verifier, in place of a
        // secret.
        val verifier = UUID.randomUUID().toString() + UUID.randomUUID()
        val mobile = codeFlow(newUser(), "just-login-mobile", MOBILE_REDIRECT, "api", verifier)
        val first = mobile["refresh_token"] as String
        val refreshed = mobileRefresh(first)
        assertThat(refreshed.statusCode()).withFailMessage(refreshed.body()).isEqualTo(200)
        assertThat(json(refreshed.body())["refresh_token"]).isNotEqualTo(first)
        // Reusing the first refresh token after rotation still succeeds while its grace period
        // lasts. The last test shows it is refused once that period lies in the past.
        val again = mobileRefresh(first)
        assertThat(again.statusCode()).withFailMessage(again.body()).isEqualTo(200)
        // An unknown refresh token is answered with 400.
        assertThat(mobileRefresh("unknown").statusCode()).isEqualTo(400)
    }

    @Test
    fun `client credentials, introspection and revocation of access and refresh tokens`() {
        // Issued via client_credentials to the introspection client itself, so the same
        // credentials both revoke the token and introspect it.
        val token = clientCredentialsToken()
        assertThat(introspect(token)["active"]).isEqualTo(true)
        val revoked = Browser().postForm("/oauth2/revoke", mapOf("token" to token), "Authorization", basic(INTROSPECTION_CLIENT, INTROSPECTION_SECRET))
        assertThat(revoked.statusCode()).isEqualTo(200)
        assertThat(introspect(token)["active"]).isEqualTo(false)

        // Revocation of a refresh token is checked by trying to use it: the refresh grant then
        // answers invalid_grant.
        val refreshToken = codeFlow(newUser())["refresh_token"] as String
        assertThat(introspect(refreshToken)["active"]).isEqualTo(true)
        val login = basic("just-auth-login", LOGIN_SECRET)
        assertThat(Browser().postForm("/oauth2/revoke", mapOf("token" to refreshToken), "Authorization", login).statusCode()).isEqualTo(200)
        val refresh = Browser().postForm("/oauth2/token", mapOf("grant_type" to "refresh_token", "refresh_token" to refreshToken), "Authorization", login)
        assertThat(json(refresh.body())["error"]).isEqualTo("invalid_grant")
    }

    @Test
    fun `discovery names the endpoints and the id token is signed by a key of the JWKS`() {
        val discovery = json(Browser().get("/.well-known/openid-configuration").body())
        assertThat(discovery["issuer"]).isEqualTo(base)
        assertThat(discovery["end_session_endpoint"]).isEqualTo("$base/connect/logout")
        // The jwks_uri from discovery is turned into a Browser path by taking its path and
        // dropping a leading /auth.
        val jwks = Browser().get(URI.create(discovery["jwks_uri"] as String).path.removePrefix("/auth")).body()
        val idToken = codeFlow(newUser())["id_token"] as String
        // The JWT header is the part before the first dot. URL-safe Base64 decoding turns it into
        // JSON, and its kid must appear among the keys of the JWKS.
        val kid = json(String(Base64.getUrlDecoder().decode(idToken.substringBefore('.'))))["kid"] as String
        assertThat(jwks).contains("\"kid\":\"$kid\"")
    }

    @Test
    fun `userinfo answers the profile of the access token's user`() {
        val tokens = codeFlow(newUser())
        val answer = Browser().get("/userinfo", "Authorization", "Bearer ${tokens["access_token"]}")
        assertThat(answer.statusCode()).withFailMessage(answer.body()).isEqualTo(200)
        // The profileId that userinfo must return is read from introspection of the same access
        // token.
        val profileId = introspect(tokens["access_token"] as String)["profileId"]
        assertThat(json(answer.body())).containsEntry("profileId", profileId).containsKey("sub")
        // A string that is no issued token is refused with 401.
        assertThat(Browser().get("/userinfo", "Authorization", "Bearer nope").statusCode()).isEqualTo(401)
    }

    @Test
    fun `a client may not use a grant or redirect uri it is not registered for`() {
        // The introspection client is not registered for the password grant, so the answer is
        // unauthorized_client rather than a login failure.
        val noGrant = Browser().postForm(
            "/oauth2/token", mapOf("grant_type" to "password", "username" to "bob", "password" to "password"),
            "Authorization", basic(INTROSPECTION_CLIENT, INTROSPECTION_SECRET),
        )
        assertThat(json(noGrant.body())["error"]).isEqualTo("unauthorized_client")
        // The redirect_uri is not registered for the client, so the server must answer 400 itself
        // instead of redirecting. The headers are printed on failure to show any Location.
        val query = mapOf("response_type" to "code", "client_id" to "just-auth-login", "redirect_uri" to "http://evil.example/cb", "scope" to "openid")
        val badRedirect = Browser().get("/oauth2/authorize?" + formBody(query), "Accept", "text/html")
        assertThat(badRedirect.statusCode()).withFailMessage(badRedirect.headers().toString()).isEqualTo(400)
    }

    @Test
    fun `an ended session refuses its access token, and a rotated refresh token past its grace is refused`() {
        val tokens = codeFlow(newUser())
        val loginId = introspect(tokens["access_token"] as String)["login_id"] as String
        // Moving session_expires_at one minute into the past ends the login's session without
        // waiting. The row is found by the login_id from introspection.
        jdbc.sql("update justauth.oauth2_authorization set session_expires_at = now() - interval '1 minute' where id = ?::uuid")
            .param(loginId).update()
        assertThat(Browser().get("/userinfo", "Authorization", "Bearer ${tokens["access_token"]}").statusCode()).isEqualTo(401)
        assertThat(Browser().get("/internal/session/check?loginId=$loginId").body()).isEqualTo("false")

        val verifier = UUID.randomUUID().toString() + UUID.randomUUID()
        val first = codeFlow(newUser(), "just-login-mobile", MOBILE_REDIRECT, "api", verifier)["refresh_token"] as String
        assertThat(mobileRefresh(first).statusCode()).isEqualTo(200)
        // Only the grace expiry of the rotated-out token is moved into the past; its row is found
        // by the old value in previous_refresh_token_value. The next refresh with the first token
        // then fails with invalid_grant.
        jdbc.sql("update justauth.oauth2_authorization set previous_refresh_token_grace_expires_at = now() - interval '1 minute' where previous_refresh_token_value = ?")
            .param(first).update()
        assertThat(json(mobileRefresh(first).body())["error"]).isEqualTo("invalid_grant")
    }

    /**
     * Refresh as the public mobile client: client_id goes in the form, and no Authorization header
     * is sent.
     */
    private fun mobileRefresh(refreshToken: String) = Browser().postForm(
        "/oauth2/token",
        mapOf("grant_type" to "refresh_token", "client_id" to "just-login-mobile", "refresh_token" to refreshToken),
    )

    private fun clientCredentialsToken(): String {
        val answer = Browser().postForm(
            "/oauth2/token", mapOf("grant_type" to "client_credentials", "scope" to "api"),
            "Authorization", basic(INTROSPECTION_CLIENT, INTROSPECTION_SECRET),
        )
        assertThat(answer.statusCode()).withFailMessage(answer.body()).isEqualTo(200)
        return json(answer.body())["access_token"] as String
    }

    /** A public-API client of the stand-in tenant with the given grant, created by bob (tenant manager). */
    private fun publicApiClient(grant: String): Pair<String, String> {
        val manager = Browser()
        // A successful form login answers with a 302. The session it leaves in this Browser
        // authorizes the POST below.
        assertThat(manager.login("bob", "password").statusCode()).isEqualTo(302)
        val answer = manager.send(
            "POST", "/api/publicApi/client",
            """{"clientName":"oauth test","redirectUris":[],"authorizationGrantTypes":["$grant"],"scopes":["PEOPLE_READ"]}""",
        )
        assertThat(answer.statusCode()).withFailMessage(answer.body()).isEqualTo(200)
        val created = json(answer.body())
        // Returned as (clientId, clientSecret), the order basic() expects.
        return created["clientId"] as String to created["clientSecret"] as String
    }
}
