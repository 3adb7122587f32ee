/*
 * Checks OIDC logout at /connect/logout through a logged-in Browser, and reads the outcome from
 * the internal session check. loginWithTokens runs a code flow, then gives a fresh Browser a
 * just-id cookie holding a JWT built for that login, so each logout request is made as that login.
 * With the caller's own id token, logout ends the session at once. With another login's id token,
 * the server first asks for consent, and the posted consent form decides which sessions end.
 */
package de.braretix.authorization

import de.braretix.authorization.standin.StandIns
import de.braretix.jwtfilter.generator.JwtClaimsBuilder
import de.braretix.jwtfilter.generator.JwtGenerator
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import java.net.HttpCookie
import java.net.URI
import java.util.UUID

/** OIDC logout at /connect/logout with its consent page, and the internal session check of a login. */
class OAuth2LogoutTest : OAuth2IntegrationTest() {
    /**
     * Builds the JWT placed in the just-id cookie.
     */
    @Autowired
    lateinit var jwtGenerator: JwtGenerator

    @Test
    fun `OIDC logout of the logged-in user ends the login and redirects to the post logout uri`() {
        val login = loginWithTokens()
        assertThat(sessionCheck(login.loginId)).isEqualTo("true")

        // The id_token_hint belongs to the browser's own login, so the answer redirects straight
        // to the post-logout URI with state s1 appended.
        val answer = login.browser.get("/connect/logout?" + formBody(logoutParams(login.idToken)))
        assertThat(location(answer)).isEqualTo("$LOGGED_OUT?state=s1")
        assertThat(sessionCheck(login.loginId)).isEqualTo("false")
        // A login id that was never issued also answers false.
        assertThat(sessionCheck(UUID.randomUUID().toString())).isEqualTo("false")
    }

    @Test
    fun `OIDC logout with another user's id token asks for consent, and the consent logs out`() {
        val other = loginWithTokens()
        val login = loginWithTokens()

        // The hint names a different login than the cookie's, so the browser is sent to
        // /logout/consent instead of the post-logout URI.
        val answer = login.browser.get("/connect/logout?" + formBody(logoutParams(other.idToken)))
        assertThat(location(answer)).endsWith("/logout/consent")
        val page = login.browser.get("/logout/consent")
        assertThat(page.statusCode()).isEqualTo(200)
        assertThat(page.body()).contains("just-auth-login")

        // The consent form needs the CSRF token read from the page's meta tag. Confirming ends
        // both logins.
        val confirmed = login.browser.postForm("/logout/consent", mapOf("_csrf" to csrf(page.body())))
        assertThat(location(confirmed)).isEqualTo("$LOGGED_OUT?state=s1")
        assertThat(sessionCheck(login.loginId)).isEqualTo("false")
        assertThat(sessionCheck(other.loginId)).isEqualTo("false")
    }

    @Test
    fun `cancelling the consent ends only the other client's login`() {
        val other = loginWithTokens()
        val login = loginWithTokens()
        login.browser.get("/connect/logout?" + formBody(logoutParams(other.idToken)))

        val page = login.browser.get("/logout/consent")
        val cancelled = login.browser.postForm("/logout/consent", mapOf("_csrf" to csrf(page.body()), "cancel" to ""))
        assertThat(location(cancelled)).isEqualTo("http://localhost:8080")
        assertThat(sessionCheck(login.loginId)).isEqualTo("true")
        assertThat(sessionCheck(other.loginId)).isEqualTo("false")
    }

    private fun csrf(page: String) = Regex("""name="csrf-token" content="([^"]+)"""").find(page)!!.groupValues[1]

    class Login(val browser: Browser, val idToken: String, val loginId: String)

    /**
     * A login through the code flow, and the browser as the gateway leaves it: holding the just-id cookie, a JWT
     * carrying the profile, tenant and login id (made by the program's jwtfilter generator).
     */
    private fun loginWithTokens(): Login {
        val user = newUser()
        val tokens = codeFlow(user)
        val introspected = introspect(tokens["access_token"] as String)
        val loginId = introspected["login_id"] as String
        /**
         * profileId arrives as a prefixed string; only the part after the first comma becomes the
         * JWT subject.
         */
        val profile = (introspected["profileId"] as String).substringAfter(',')
        val jwt = jwtGenerator.generateJWT(
            JwtClaimsBuilder().withSubject(profile).withLifetime(10)
                .withCustomClaim("tenantId", "TENANT,${StandIns.TENANT_ID}").withCustomClaim("login_id", loginId)
        )
        val browser = Browser()
        /**
         * Path / makes the cookie go out with every request under base.
         */
        browser.cookies.cookieStore.add(URI.create(base), HttpCookie("just-id", jwt).apply { path = "/"; version = 0 })
        return Login(browser, tokens["id_token"] as String, loginId)
    }

    private fun logoutParams(idToken: String) =
        mapOf("id_token_hint" to idToken, "post_logout_redirect_uri" to LOGGED_OUT, "state" to "s1")

    /**
     * The endpoint's body is read as text and compared with true or false.
     */
    private fun sessionCheck(loginId: String) = Browser().get("/internal/session/check?loginId=$loginId").body()

    companion object {
        const val LOGGED_OUT = "http://localhost:8080/auth/loggedOut"
    }
}
