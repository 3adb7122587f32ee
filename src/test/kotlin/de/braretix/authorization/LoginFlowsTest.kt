/*
 * Walks a browser through the login flows: form login and its redirects, remember-me login with
 * series rotation and replay detection, the failed-login lock with trusted-device cookies, and
 * logout. Outcomes are read from Location and Set-Cookie headers. The autowired remember-me and
 * failed-login services let a test decode a cookie, clear the remember-me cache, look up a series
 * or count failures directly.
 */
package de.braretix.authorization

import de.braretix.authorization.id.ProfileId
import de.braretix.authorization.standin.StandIns
import de.braretix.authorization.token.RememberMeTokenRepository
import de.braretix.authorization.totp.TOTPAwareRememberMeService
import de.braretix.authorization.trusteddevice.AccountFailedLoginService
import de.braretix.jwtfilter.generator.JwtClaimsBuilder
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import java.net.HttpCookie
import java.net.URI
import java.net.http.HttpResponse
import java.util.UUID
import kotlin.concurrent.thread

/** Form login, remember-me, failed-login lock with trusted devices, and /logout, as a browser goes through them. */
class LoginFlowsTest : ApiTestBase() {
    @Autowired
    lateinit var rememberMeServices: TOTPAwareRememberMeService

    @Autowired
    lateinit var rememberMeTokens: RememberMeTokenRepository

    @Autowired
    lateinit var failedLogins: AccountFailedLoginService

    /**
     * The URL a logged-in user is redirected to, compared with Location headers throughout.
     */
    private val home = "http://localhost:8080"

    /** The value of a cookie the answer sets (the program marks its cookies secure, which this http client keeps to itself). */
    private fun setCookie(answer: HttpResponse<String>, name: String): String? =
        answer.headers().allValues("Set-Cookie").firstOrNull { it.startsWith("$name=") }
            ?.substringAfter('=')?.substringBefore(';')

    /** A new browser session holding only the given cookie. */
    private fun browserWith(name: String, value: String) = Browser().apply {
        // Version 0 makes this a plain Netscape-style cookie, and path / sends it with every
        // request to the base URI.
        cookies.cookieStore.add(URI.create(base), HttpCookie(name, value).apply { path = "/"; version = 0 })
    }

    /**
     * The login client's authorization request. A browser that asks for HTML without being logged
     * in is redirected to /login, and after logging in it is sent back here.
     */
    private val authorize = "/oauth2/authorize?" + formBody(
        mapOf("response_type" to "code", "client_id" to "just-auth-login", "redirect_uri" to LOGIN_REDIRECT, "scope" to "openid")
    )

    @Test
    fun `form login checks the password, prefills the name after a failure and redirects a logged-in user`() {
        val user = newUser()
        val browser = Browser()
        // A wrong password goes back to the login page with the error flag, and that page then
        // carries the tried name in a meta tag.
        assertThat(location(browser.login(user, "wrong"))).endsWith("/login?error")
        assertThat(browser.get("/login").body()).contains("""<meta name="username" content="$user" id="prefilled-username"/>""")

        // The right password in the same browser goes to the home URL, and from then on /login
        // redirects there at once.
        assertThat(location(browser.login(user, "password"))).isEqualTo(home)
        val again = browser.get("/login")
        assertThat(again.statusCode()).isEqualTo(302)
        assertThat(location(again)).isEqualTo(home)

        // A user signed in by the gateway's JWT, with or without a login id, goes on to the request that led to the login page.
        val profileId = standIns.services.addUser(StandIns.TENANT_ID, "jwt-${UUID.randomUUID()}", "password")
        // Runs once without a login_id claim and once with one, and both must be accepted.
        for (loginId in listOf(null, UUID.randomUUID().toString())) {
            val claims = JwtClaimsBuilder().withSubject("$profileId").withLifetime(10).withCustomClaim("tenantId", "TENANT,${StandIns.TENANT_ID}")
            loginId?.let { claims.withCustomClaim("login_id", it) }
            val jwtBrowser = Browser()
            // Calling authorize first makes /login, once the just-id cookie is set, send the
            // browser back to that request.
            assertThat(location(jwtBrowser.get(authorize, "Accept", "text/html"))).endsWith("/login")
            jwtBrowser.cookies.cookieStore.add(URI.create(base), HttpCookie("just-id", jwtGenerator.generateJWT(claims)).apply { path = "/"; version = 0 })
            val sent = jwtBrowser.get("/login")
            assertThat(sent.statusCode()).isEqualTo(302)
            assertThat(location(sent)).contains("/oauth2/authorize")
        }
    }

    @Test
    fun `remember-me cookie logs a new browser session in through authorize, a replayed old cookie deletes its series`() {
        val user = newUser()
        // Logs in with remember set and takes the remember cookie from Set-Cookie. The first
        // decoded part is its series.
        val cookie = setCookie(Browser().login(user, "password", "remember" to "true"), "remember")!!
        val series = rememberMeServices.decodeRememberMeCookie(cookie)[0]

        val browser = browserWith("remember", cookie)
        // A browser holding only the cookie is sent to /login. /login logs it in and returns it to
        // authorize, which then issues a code to the login redirect.
        assertThat(location(browser.get(authorize, "Accept", "text/html"))).endsWith("/login")
        val back = browser.get("/login")
        assertThat(location(back)).contains("/oauth2/authorize")
        assertThat(location(browser.get(location(back), "Accept", "text/html"))).startsWith("$LOGIN_REDIRECT?code=")

        // The rotated-away token, presented once the grace cache has gone, is taken as a stolen cookie.
        rememberMeServices.invalidateCache()
        val replay = browserWith("remember", cookie).get("/login")
        // The replay is not logged in: the login page is shown, the remember cookie is cleared,
        // and the series is gone from the repository.
        assertThat(replay.statusCode()).isEqualTo(200)
        assertThat(setCookie(replay, "remember")).isEmpty()
        assertThat(rememberMeTokens.getTokenForSeries(series)).isNull()

        // Logging out with the rotated cookie ends the series: the cookie it replaced no longer logs in either.
        val old = setCookie(Browser().login(newUser(), "password", "remember" to "true"), "remember")!!
        // Using the old cookie once rotates it, and the new value comes back in Set-Cookie.
        val rotated = setCookie(browserWith("remember", old).get("/login"), "remember")!!
        browserWith("remember", rotated).postForm("/logout", emptyMap())
        assertThat(browserWith("remember", old).get("/login").statusCode()).isEqualTo(200)

        // A super admin gets no remember-me cookie.
        val admin = "admin-" + UUID.randomUUID().toString().take(8)
        standIns.services.grantSuperAdmin(standIns.services.addUser(StandIns.TENANT_ID, admin, "password"))
        // Null means no remember Set-Cookie at all, unlike the empty value of the cookie cleared
        // on the replay above.
        assertThat(setCookie(Browser().login(admin, "password", "remember" to "true"), "remember")).isNull()
    }

    @Test
    fun `failed logins past the limit lock the profile, a trusted-device cookie from an earlier login still lets it in`() {
        val user = newUser()
        val earlier = Browser()
        codeFlow(user, browser = earlier)
        // A completed code flow leaves a trusted-device cookie in the earlier browser.
        val trusted = earlier.cookies.cookieStore.cookies.single { it.name == "trusted-device" }.value

        val browser = Browser()
        // Five wrong passwords still leave the right password working from another browser. A
        // sixth failure then locks the profile.
        repeat(5) { assertThat(location(browser.login(user, "wrong"))).endsWith("/login?error") }
        assertThat(location(Browser().login(user, "password"))).isEqualTo(home)
        assertThat(location(browser.login(user, "wrong"))).endsWith("/login?error")

        assertThat(location(Browser().login(user, "password"))).endsWith("/login?error")
        // Only the trusted-device cookie from this user's own earlier login gets past the lock.
        // Another user's cookie does not.
        assertThat(location(browserWith("trusted-device", trusted).login(user, "password"))).isEqualTo(home)
        val otherTrusted = Browser().also { codeFlow(newUser(), browser = it) }
            .cookies.cookieStore.cookies.single { it.name == "trusted-device" }.value
        assertThat(location(browserWith("trusted-device", otherTrusted).login(user, "password"))).endsWith("/login?error")

        // Failures counted at the same time are each counted.
        val profileId = ProfileId.fromValue(standIns.services.addUser(StandIns.TENANT_ID, "race-${UUID.randomUUID()}", "password"))
        // Four threads count ten failures each at the same time. The further call below must
        // report 41, so none of the 40 concurrent increments is lost.
        List(4) { thread { repeat(10) { failedLogins.countFailedLoginAttempt(profileId) } } }.forEach { it.join() }
        assertThat(failedLogins.countFailedLoginAttempt(profileId).failCount).isEqualTo(41)
    }

    @Test
    fun `logout clears the cookies, removes the login's authorization and shows the logged-out page`() {
        val tokens = codeFlow(newUser())
        val claims = introspect(tokens["access_token"] as String)
        // A gateway JWT for the same profile and login id as the code-flow tokens. Logout uses it
        // to find that login's authorization.
        val jwt = jwtGenerator.generateJWT(
            JwtClaimsBuilder().withSubject((claims["profileId"] as String).substringAfter(',')).withLifetime(10)
                .withCustomClaim("tenantId", "TENANT,${StandIns.TENANT_ID}").withCustomClaim("login_id", claims["login_id"] as String)
        )
        val answer = browserWith("just-id", jwt).get("/logout")
        assertThat(location(answer)).endsWith("/loggedOut")
        // Both cookies are expired by Set-Cookie values that are empty and dated 1970.
        assertThat(answer.headers().allValues("Set-Cookie"))
            .anyMatch { it.startsWith("just-id=;") && it.contains("1970") }
            .anyMatch { it.startsWith("SESSION=;") && it.contains("1970") }
        // The access token of the ended login is no longer active.
        assertThat(introspect(tokens["access_token"] as String)["active"]).isEqualTo(false)

        // The Location is absolute and includes /auth, which Browser adds itself. Only the path is
        // kept, with that prefix removed.
        val page = Browser().get(URI.create(location(answer)).path.removePrefix("/auth"))
        assertThat(page.statusCode()).isEqualTo(200)
        assertThat(page.body()).contains("<title>")

        // POST /logout ends a plain form login as well.
        val browser = Browser()
        browser.login(newUser(), "password")
        assertThat(location(browser.postForm("/logout", emptyMap()))).endsWith("/loggedOut")
        // The browser still presents the ended session's id once and is sent to the page it asked for.
        assertThat(location(browser.get("/login"))).endsWith("/login")
        // On the second visit there is no redirect, and the login page is shown.
        assertThat(browser.get("/login").statusCode()).isEqualTo(200)
    }
}
