/*
 * Exercises the internal TOTP endpoints a service calls for a profile, authenticated by a
 * just-token header that holds a JWT from JwtGenerator. A device is set up, confirmed with a code
 * computed from the returned secret, listed and deleted, and another profile's token is refused.
 * tenant is an instance field, so under JUnit's default per-method lifecycle each test gets its
 * own tenant.
 */
package de.braretix.authorization.totp

import de.braretix.authorization.IntegrationTest
import de.braretix.jwtfilter.generator.JwtClaimsBuilder
import de.braretix.jwtfilter.generator.JwtGenerator
import dev.samstevens.totp.code.DefaultCodeGenerator
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import java.util.UUID

class TotpInternalTest : IntegrationTest() {
    @Autowired
    lateinit var jwtGenerator: JwtGenerator

    private val tenant = UUID.randomUUID()

    /** The just-token header an internal caller carries for the profile. */
    private fun token(profileId: Long) = arrayOf(
        "just-token",
        jwtGenerator.generateJWT(
            JwtClaimsBuilder().withSubject(profileId.toString()).withLifetime(5)
                .withCustomClaim("tenantId", "TENANT,$tenant").withCustomClaim("login_id", UUID.randomUUID().toString())
        ),
    )

    private fun newProfile() = standIns.services.addUser(tenant, "totp-internal-${UUID.randomUUID()}", "password")

    @Test
    fun `internal totp sets up, confirms, lists and deletes a device`() {
        val profile = newProfile()
        val auth = token(profile)
        val browser = Browser(tenant.toString())

        val setup = browser.send("GET", "/internal/totp/setup", null, *auth).body()
        assertThat(setup).contains("\"qrCode\":\"data:image/png;base64,")
        val secret = Regex(""""decryptedSecret":"([A-Z2-7]+)"""").find(setup)!!.groupValues[1]
        // The code is for the current 30-second step: at 95_000 ms, 95_000 / 30_000 gives step 3.
        val code = DefaultCodeGenerator().generate(secret, System.currentTimeMillis() / 30_000)
        // A malformed code is answered with the body false rather than an error.
        assertThat(browser.send("PUT", "/internal/totp/setup/000000x", null, *auth).body()).isEqualTo("false")
        assertThat(browser.send("PUT", "/internal/totp/setup/$code", null, *auth).body()).isEqualTo("true")

        assertThat(browser.send("GET", "/internal/totp/PROFILE,$profile", null, *auth).body()).contains("\"createdAt\"")
        // With a confirmed device no new secret is handed out.
        assertThat(browser.send("GET", "/internal/totp/setup", null, *auth).body()).isEmpty()

        assertThat(browser.send("DELETE", "/internal/totp/PROFILE,$profile", null, *auth).statusCode()).isEqualTo(200)
        assertThat(browser.send("GET", "/internal/totp/PROFILE,$profile", null, *auth).body()).isEqualTo("[]")
    }

    @Test
    fun `another profile may neither list nor delete the device`() {
        val profile = newProfile()
        val other = token(newProfile())
        val browser = Browser(tenant.toString())
        // Only the owner's setup call creates the device that the other token then tries to reach.
        browser.send("GET", "/internal/totp/setup", null, *token(profile))

        assertThat(browser.send("GET", "/internal/totp/PROFILE,$profile", null, *other).statusCode()).isEqualTo(403)
        assertThat(browser.send("DELETE", "/internal/totp/PROFILE,$profile", null, *other).statusCode()).isEqualTo(403)
    }
}
