/*
 * Sets and reads a tenant's mandatory-MFA flag in two ways: through /api as the tenant manager
 * named in the JWT, and through /internal with the tenant in the path and no JWT. Both tests first
 * wait for the default settings that the program stores when a tenant message arrives.
 */
package de.braretix.authorization

import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import java.util.UUID

class ApiSettingsTest : ApiTestBase() {
    /** A tenant as the tenant service announces it, once the program has stored its default settings. */
    private fun newTenant(): UUID {
        val tenant = UUID.randomUUID()
        standIns.sendTenant(tenant, "Settings Tenant", null)
        // Polls every 200 ms for up to 20 s, because a blank body means no settings are stored
        // yet. On timeout the tenant is returned anyway, and the later assertions fail instead.
        val until = System.currentTimeMillis() + 20_000
        while (anonymous("GET", "/internal/settings/TENANT,$tenant").body().isBlank() && System.currentTimeMillis() < until) Thread.sleep(200)
        return tenant
    }

    @Test
    fun `a tenant manager makes MFA mandatory for the tenant and reads it back, other users are refused`() {
        val tenant = newTenant()
        val manager = caller(tenant, manager = true)
        // A new tenant starts with MFA not mandatory.
        assertThat(json(manager.call("GET", "/api/settings").body())).containsEntry("mfaMandatory", false)

        assertThat(manager.call("POST", "/api/settings/mfaMandatory/true").statusCode()).isEqualTo(200)
        assertThat(json(manager.call("GET", "/api/settings").body()))
            .containsEntry("tenantId", "TENANT,$tenant").containsEntry("mfaMandatory", true)

        val user = caller(tenant)
        // A plain user of the tenant may neither set nor read the settings.
        assertThat(user.call("POST", "/api/settings/mfaMandatory/false").statusCode()).isEqualTo(403)
        assertThat(user.call("GET", "/api/settings").statusCode()).isEqualTo(403)
    }

    @Test
    fun `internal settings set and read MFA mandatory of the tenant in the path`() {
        val tenant = newTenant()
        assertThat(anonymous("POST", "/internal/settings/TENANT,$tenant/mfaMandatory/true").statusCode()).isEqualTo(200)
        assertThat(json(anonymous("GET", "/internal/settings/TENANT,$tenant").body())).containsEntry("mfaMandatory", true)
    }
}
