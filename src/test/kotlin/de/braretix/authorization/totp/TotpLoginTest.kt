/*
 * Runs password logins in fresh tenants, with and without mandatory MFA. With MFA the login
 * redirects to /totp/login, whose page shows a QR code and the base32 secret until a device is
 * confirmed. A code computed from that secret, posted with the page's CSRF token, finishes the
 * login at the start page. A wrong code leads to the error page, which offers the same pending
 * secret again.
 */
package de.braretix.authorization.totp

import de.braretix.authorization.IntegrationTest
import dev.samstevens.totp.code.DefaultCodeGenerator
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import java.util.UUID

class TotpLoginTest : IntegrationTest() {

    /** A user of a fresh tenant, with MFA made mandatory for that tenant when asked. */
    private fun userOfTenant(mfaMandatory: Boolean): Pair<Browser, String> {
        val tenant = UUID.randomUUID()
        standIns.sendTenant(tenant, "TOTP tenant", null)
        val browser = Browser(tenant.toString())
        // The setting is posted before the user is created and before any login.
        if (mfaMandatory) {
            assertThat(browser.send("POST", "/internal/settings/TENANT,$tenant/mfaMandatory/true", null).statusCode()).isEqualTo(200)
        }
        val username = "totp-${UUID.randomUUID()}"
        standIns.services.addUser(tenant, username, "password")
        return browser to username
    }

    /**
     * offset shifts the 30-second step: at 95_000 ms the step is 3, and offset 1 asks for the code
     * of step 4.
     */
    private fun code(secret: String, offset: Long = 0) =
        DefaultCodeGenerator().generate(secret, System.currentTimeMillis() / 30_000 + offset)

    private fun csrfOf(page: String) = Regex("""name="csrf-token" content="([^"]+)"""").find(page)!!.groupValues[1]

    /**
     * Returns null when the page shows no secret, as it does for an already confirmed device.
     */
    private fun secretOf(page: String) = Regex("""decryptedSecret: "([A-Z2-7]+)"""").find(page)?.groupValues?.get(1)

    @Test
    fun `MFA mandatory - password, QR code, confirming the device, later login with a fresh code`() {
        val (browser, username) = userOfTenant(mfaMandatory = true)
        assertThat(browser.login(username, "password").headers().firstValue("Location").get()).endsWith("/totp/login")

        val page = browser.get("/totp/login").body()
        // In the script block the slash is written as "\/", which the page's JavaScript reads as "/".
        assertThat(page).contains("qrCode: \"data:image\\/png;base64,")
        val secret = secretOf(page)!!
        val confirmed = browser.postForm("/totp/login", mapOf("code" to code(secret), "_csrf" to csrfOf(page)))
        assertThat(confirmed.headers().firstValue("Location").get()).isEqualTo("http://localhost:8080")

        // A new browser session: the confirmed device is asked for its code, with no QR code shown.
        val later = Browser(browser.tenantId)
        assertThat(later.login(username, "password").headers().firstValue("Location").get()).endsWith("/totp/login")
        val laterPage = later.get("/totp/login").body()
        assertThat(secretOf(laterPage)).isNull()
        // The code for the next step is used, so the login passes only if the server accepts a
        // code one step ahead.
        val done = later.postForm("/totp/login", mapOf("code" to code(secret, 1), "_csrf" to csrfOf(laterPage)))
        assertThat(done.headers().firstValue("Location").get()).isEqualTo("http://localhost:8080")
    }

    @Test
    fun `a wrong code goes to the error page, which shows the pending secret again`() {
        val (browser, username) = userOfTenant(mfaMandatory = true)
        browser.login(username, "password")
        val page = browser.get("/totp/login").body()
        val secret = secretOf(page)!!
        // Adding 500_000 modulo 1_000_000 always changes the code and keeps six digits: 123456
        // becomes 623456, 700001 becomes 200001, and 500042 becomes 42, padded to 000042.
        val wrong = (code(secret).toInt() + 500_000).rem(1_000_000).toString().padStart(6, '0')

        val failed = browser.postForm("/totp/login", mapOf("code" to wrong, "_csrf" to csrfOf(page)))
        assertThat(failed.headers().firstValue("Location").get()).endsWith("/totp/login?error=wrong_code")
        val errorPage = browser.get("/totp/login?error=wrong_code").body()
        assertThat(errorPage).contains("id=\"totpError\"")
        // The pending secret survives the failed attempt, so the same secret still yields a valid
        // code below.
        assertThat(secretOf(errorPage)).isEqualTo(secret)
        val ok = browser.postForm("/totp/login", mapOf("code" to code(secret), "_csrf" to csrfOf(errorPage)))
        assertThat(ok.headers().firstValue("Location").get()).isEqualTo("http://localhost:8080")
    }

    @Test
    fun `a user without MFA logs in with the password alone`() {
        val (browser, username) = userOfTenant(mfaMandatory = false)
        assertThat(browser.login(username, "password").headers().firstValue("Location").get()).isEqualTo("http://localhost:8080")
        // Logged in: the login page sends the user on.
        assertThat(browser.get("/login").statusCode()).isEqualTo(302)
    }
}
