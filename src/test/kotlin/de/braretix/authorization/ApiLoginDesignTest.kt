/*
 * Tests the login design endpoints for tenant, platform and product designs: who may set, read and
 * delete them, and how a new icon is attached to its owner in the file store of standIns.services.
 * It also tests the internal endpoints reached with a JWT. Designs are posted as JSON built by
 * design() and read back with json(). UNCHECKED_CAST is suppressed for the casts of those results
 * to maps.
 */
@file:Suppress("UNCHECKED_CAST")
package de.braretix.authorization


import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import java.util.UUID

class ApiLoginDesignTest : ApiTestBase() {
    /**
     * Builds the request body. A null icon writes loginIconId as JSON null; otherwise it becomes a
     * quoted "DOCUMENT,<uuid>". Every color except the background is fixed.
     */
    private fun design(icon: UUID?, background: String = "#abc") =
        """{"loginIconId":${icon?.let { "\"DOCUMENT,$it\"" }},"backgroundColor":"$background","textColor":"#000000",""" +
            """"buttonColor":"#112233","buttonTextColor":"#ffffff","linkColor":"#0000ff80"}"""

    @Test
    fun `a tenant manager sets, reads and deletes the tenant design, its new icon going through drive`() {
        val tenant = UUID.randomUUID()
        val manager = caller(tenant, manager = true)
        // The returned id is the key under which the icon appears in files.
        val icon = standIns.services.putTempFile(byteArrayOf(1, 2, 3))

        val saved = manager.call("POST", "/api/login-design/tenant", design(icon))
        assertThat(saved.statusCode()).withFailMessage(saved.body()).isEqualTo(200)
        // The expected #aabbcc shows that the posted #abc comes back in its six-digit form.
        assertThat(json(saved.body())).containsEntry("loginIconId", "DOCUMENT,$icon").containsEntry("backgroundColor", "#aabbcc")
        // After the save, the icon file belongs to the manager's tenant item.
        assertThat(standIns.services.files[icon]!!.itemId).isEqualTo("TENANT,$tenant")

        val all = json(manager.call("GET", "/api/login-design").body())
        assertThat(all["tenant"] as Map<String, Any?>).containsEntry("loginIconId", "DOCUMENT,$icon")
        // The combined answer also holds a product design, though none was saved.
        assertThat(all["product"]).isNotNull()

        assertThat(manager.call("DELETE", "/api/login-design/tenant").statusCode()).isEqualTo(204)
        // Deleting the design also removes its icon file, and the tenant read then answers 204
        // with no design.
        assertThat(standIns.services.files).doesNotContainKey(icon)
        assertThat(manager.call("GET", "/api/login-design/tenant").statusCode()).isEqualTo(204)
    }

    @Test
    fun `a super admin sets and deletes the platform design, which any user reads, and the product design is always there`() {
        val admin = caller(superAdmin = true)
        val user = caller()
        val icon = standIns.services.putTempFile(byteArrayOf(4, 5))
        try {
            val saved = admin.call("POST", "/api/login-design/platform", design(icon, "#123456"))
            assertThat(saved.statusCode()).withFailMessage(saved.body()).isEqualTo(200)
            // A platform icon is owned by PLATFORM,0 rather than by a tenant.
            assertThat(standIns.services.files[icon]!!.itemId).isEqualTo("PLATFORM,0")
            assertThat(json(user.call("GET", "/api/login-design/platform").body())).containsEntry("backgroundColor", "#123456")
        } finally {
            // The platform design is removed even if an assertion fails, so other tests do not see
            // it.
            assertThat(admin.call("DELETE", "/api/login-design/platform").statusCode()).isEqualTo(204)
        }
        assertThat(standIns.services.files).doesNotContainKey(icon)
        // The product design stays readable after the platform design is deleted.
        assertThat(json(user.call("GET", "/api/login-design/product").body())).containsKey("backgroundColor")
    }

    @Test
    fun `the designs are refused to callers who may not manage them`() {
        val manager = caller(manager = true)
        val user = caller()
        // An authenticated caller without the right gets 403; a call with no caller at all gets
        // 401.
        assertThat(user.call("POST", "/api/login-design/tenant", design(null)).statusCode()).isEqualTo(403)
        assertThat(user.call("GET", "/api/login-design").statusCode()).isEqualTo(403)
        assertThat(manager.call("POST", "/api/login-design/platform", design(null)).statusCode()).isEqualTo(403)
        assertThat(anonymous("GET", "/api/login-design/platform").statusCode()).isEqualTo(401)
    }

    @Test
    fun `internal login design works for the caller of the JWT and refuses a call without one`() {
        val manager = caller(UUID.randomUUID(), manager = true)
        val saved = manager.call("POST", "/internal/login-design/tenant", design(null, "#fff"))
        assertThat(saved.statusCode()).withFailMessage(saved.body()).isEqualTo(200)
        val all = json(manager.call("GET", "/internal/login-design").body())
        // The posted #fff is expected back as #ffffff.
        assertThat(all["tenant"] as Map<String, Any?>).containsEntry("backgroundColor", "#ffffff")
        assertThat(manager.call("DELETE", "/internal/login-design/tenant").statusCode()).isEqualTo(204)

        // Without a JWT the internal endpoint answers 401. A plain user on the platform path gets
        // 403.
        assertThat(anonymous("GET", "/internal/login-design").statusCode()).isEqualTo(401)
        assertThat(caller().call("POST", "/internal/login-design/platform", design(null)).statusCode()).isEqualTo(403)
    }
}
