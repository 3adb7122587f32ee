/*
 * Checks that right after startup the login page carries a csrf-token tag, the discovery document
 * names a jwks_uri and the JWKS serves an RSA key.
 */
package de.braretix.authorization

import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test

class StartTest : IntegrationTest() {
    @Test
    fun `login page, discovery and JWKS answer after the start`() {
        val browser = Browser()
        val login = browser.get("/login")
        assertThat(login.statusCode()).isEqualTo(200)
        assertThat(login.body()).contains("name=\"csrf-token\"")
        assertThat(browser.get("/.well-known/openid-configuration").body()).contains("\"jwks_uri\"")
        assertThat(browser.get("/oauth2/jwks").body()).contains("\"kty\":\"RSA\"")
    }
}
