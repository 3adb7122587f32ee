package de.braretix.authorization

import de.braretix.authorization.standin.StandIns
import org.assertj.core.api.Assertions.assertThat
import java.net.URLEncoder
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import kotlin.text.Charsets.UTF_8
import tools.jackson.databind.json.JsonMapper

/** Steps of the OAuth2 tests: a client's and a browser's way through the authorization server. */
abstract class OAuth2IntegrationTest : IntegrationTest() {
    @Suppress("UNCHECKED_CAST")
    fun json(body: String): Map<String, Any?> = mapper.readValue(body, Map::class.java) as Map<String, Any?>

    /** Client id and secret are form-encoded before Base64 (RFC 6749 2.3.1); a generated secret may hold '+' or '/'. */
    fun basic(id: String, secret: String) =
        "Basic " + Base64.getEncoder().encodeToString("${URLEncoder.encode(id, UTF_8)}:${URLEncoder.encode(secret, UTF_8)}".toByteArray())

    fun location(response: HttpResponse<String>): String = response.headers().firstValue("Location").orElseThrow()

    fun newUser(): String {
        val name = "oauth-" + UUID.randomUUID().toString().take(8)
        standIns.services.addUser(StandIns.TENANT_ID, name, "password", "$name@example.com", "Ann", "Oauth")
        return name
    }

    /**
     * The authorization code flow as the browser and the client go through it: /oauth2/authorize sends the browser to
     * the login form, the login goes back to /oauth2/authorize, which redirects with the code; the client swaps it at
     * /oauth2/token (with its secret, or with the PKCE verifier for the public mobile client).
     */
    fun codeFlow(
        user: String, clientId: String = "just-auth-login", redirectUri: String = LOGIN_REDIRECT,
        scope: String = "openid", verifier: String? = null, browser: Browser = Browser(),
    ): Map<String, Any?> {
        val challenge = verifier?.let {
            "&code_challenge_method=S256&code_challenge=" +
                Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(it.toByteArray()))
        } ?: ""
        val query = formBody(mapOf("response_type" to "code", "client_id" to clientId, "redirect_uri" to redirectUri, "scope" to scope, "state" to "st")) + challenge
        val toLogin = browser.get("/oauth2/authorize?$query", "Accept", "text/html")
        assertThat(location(toLogin)).endsWith("/login")
        val back = browser.login(user, "password")
        assertThat(location(back)).contains("/oauth2/authorize")
        val withCode = location(browser.get(location(back), "Accept", "text/html"))
        assertThat(withCode).startsWith(redirectUri).contains("state=st")
        val code = Regex("code=([^&]+)").find(withCode)!!.groupValues[1]
        val form = mapOf("grant_type" to "authorization_code", "code" to code, "redirect_uri" to redirectUri)
        val answer = if (verifier == null) {
            browser.postForm("/oauth2/token", form, "Authorization", basic(clientId, LOGIN_SECRET))
        } else {
            browser.postForm("/oauth2/token", form + mapOf("client_id" to clientId, "code_verifier" to verifier))
        }
        assertThat(answer.statusCode()).withFailMessage(answer.body()).isEqualTo(200)
        return json(answer.body())
    }

    fun introspect(token: String): Map<String, Any?> {
        val answer = Browser().postForm(
            "/oauth2/introspect", mapOf("token" to token),
            "Authorization", basic(INTROSPECTION_CLIENT, INTROSPECTION_SECRET),
        )
        assertThat(answer.statusCode()).withFailMessage(answer.body()).isEqualTo(200)
        return json(answer.body())
    }

    companion object {
        const val INTROSPECTION_CLIENT = "toro"
        const val INTROSPECTION_SECRET = "toro-secret"
        const val LOGIN_SECRET = "just-login-secret"
        const val LOGIN_REDIRECT = "http://localhost:8080/login/oauth2/code/just-auth-login"
        const val MOBILE_REDIRECT = "de.braretix.mobile.justsocial://oauth2redirect"
        private val mapper = JsonMapper.builder().build()
    }
}
