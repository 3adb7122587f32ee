/*
 * Tests autologin links and their admin API. A super admin calls /api/autologin with its JWT in
 * the just-id cookie. A configuration ties a path to a profile, and GET /autologin/{path} then
 * logs a fresh browser in as that profile and redirects it. The second test covers create, read,
 * update and delete, plus the validation errors, which come back as a map from field to error
 * code.
 */
package de.braretix.authorization

import de.braretix.authorization.standin.StandIns
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import java.util.UUID

/** Autologin links /autologin/{path} and their admin API /api/autologin, called by a super admin holding the just-id cookie. */
class AutologinTest : ApiTestBase() {
    /**
     * Created on first use. JUnit makes a new test instance per test method by default, so each
     * test that uses it gets its own super admin.
     */
    private val admin by lazy { caller(superAdmin = true) }

    /**
     * Sends the JWT as the just-id cookie, not in the just-token header that Caller.call uses.
     */
    private fun api(method: String, path: String, json: String? = null) =
        admin.browser.send(method, path, json, "Cookie", "just-id=${admin.jwt}", "Accept", "application/json")

    private fun newProfile(): Long {
        val name = "auto-" + UUID.randomUUID().toString().take(8)
        return standIns.services.addUser(StandIns.TENANT_ID, name, "password", "$name@example.com", "Auto", "Login")
    }

    private fun create(title: String, profileId: Long, path: String) =
        api("POST", "/api/autologin", """{"title":"$title","profileId":"PROFILE,$profileId","path":"$path"}""")

    @Test
    fun `autologin logs in the profile configured for the path and redirects to the tenant's default URL`() {
        val path = "kiosk-" + UUID.randomUUID().toString().take(8)
        // The path is stored in upper case but called in lower case below, and it still matches.
        assertThat(create("Kiosk", newProfile(), path.uppercase()).statusCode()).isEqualTo(201)

        val browser = Browser()
        val answer = browser.get("/autologin/$path")
        assertThat(answer.statusCode()).isEqualTo(302)
        assertThat(location(answer)).isEqualTo("http://localhost:8080")
        // The autologin left the browser logged in, so /login now redirects it to the same URL.
        assertThat(location(browser.get("/login"))).isEqualTo("http://localhost:8080")

        // An unknown path sends the browser back to the login page with the autologin error.
        assertThat(location(Browser().get("/autologin/unknown-${UUID.randomUUID()}"))).endsWith("/login?error=autologin")
    }

    @Test
    fun `autologin API lists, creates, reads, updates and deletes configurations, with validation errors as 400`() {
        val profile = newProfile()
        val path = "team-" + UUID.randomUUID().toString().take(8)
        val created = json(create("Team", profile, path).body())
        val id = created["id"] as String
        // The answer carries the public link for the path, under /auth/autologin/.
        assertThat(created["url"]).isEqualTo("http://localhost:8080/auth/autologin/$path")

        assertThat(api("GET", "/api/autologin").body()).contains(id)
        assertThat(json(api("GET", "/api/autologin/$id").body())["profileId"]).isEqualTo("PROFILE,$profile")
        val updated = api("PUT", "/api/autologin/$id", """{"title":" Renamed ","profileId":"PROFILE,$profile","path":"$path"}""")
        assertThat(json(updated.body())["title"]).isEqualTo("Renamed")

        // Reusing the same path with a blank title reports both errors in one answer.
        val invalid = create(" ", profile, path)
        assertThat(invalid.statusCode()).isEqualTo(400)
        assertThat(json(invalid.body())["errors"]).isEqualTo(mapOf("title" to "TITLE_EMPTY", "path" to "PATH_IN_USE"))
        // A tenant manager's profile is refused as not eligible, and "short" is refused as an
        // invalid path.
        val manager = caller(manager = true).profileId
        assertThat(json(create("Short", manager, "short").body())["errors"])
            .isEqualTo(mapOf("path" to "PATH_INVALID", "profileId" to "PROFILE_NOT_ELIGIBLE"))

        assertThat(api("DELETE", "/api/autologin/$id").statusCode()).isEqualTo(204)
        assertThat(api("GET", "/api/autologin").body()).doesNotContain(id)
        val other = caller()
        // A caller without the super-admin role is refused with 403, even with a valid cookie.
        assertThat(other.browser.send("GET", "/api/autologin", null, "Cookie", "just-id=${other.jwt}").statusCode()).isEqualTo(403)
    }
}
