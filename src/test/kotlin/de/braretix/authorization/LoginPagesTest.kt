/*
 * Drives the sign-in pages of a tenant through a Browser against the running program, checking
 * their markup and response headers. tenantWithDesign first stores a design for a fresh tenant
 * over the login-design API; the tests then read the pages, the login icon and the error page for
 * that tenant. The design has to be stored before that tenant's Browser asks for a page, since
 * each page embeds it. One check does not go over HTTP: it renders commonHead.kte directly through
 * the injected jte TemplateEngine.
 */
package de.braretix.authorization

import de.braretix.authorization.controller.BaseViewModel
import gg.jte.TemplateEngine
import gg.jte.output.StringOutput
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.UUID

/** The login page on its routes, rendered by the program's view resolver, the login icon and the error page. */
class LoginPagesTest : ApiTestBase() {
    /**
     * Injected from the test context so commonHead.kte can be rendered with a hand-built
     * BaseViewModel, outside any request.
     */
    @Autowired
    lateinit var templates: TemplateEngine

    /** A fresh tenant whose manager stores a login design (with an icon when one is given) through /api/login-design. */
    private fun tenantWithDesign(background: String, iconBytes: ByteArray? = null): UUID {
        val tenant = UUID.randomUUID()
        // Without icon bytes, icon stays null, and the template writes a bare JSON null for
        // loginIconId. With bytes, it becomes a quoted DOCUMENT id of the file put into the temp
        // store of standIns.services.
        val icon = iconBytes?.let { "\"DOCUMENT,${standIns.services.putTempFile(it)}\"" }
        val design = """{"loginIconId":$icon,"backgroundColor":"$background","textColor":"#000000",
            "buttonColor":"#111111","buttonTextColor":"#ffffff","linkColor":"#222222"}"""
        // Posted as a manager of the new tenant. A non-200 answer fails here with the server's
        // body as the message, so the page checks never run against a tenant without a design.
        val answer = caller(tenant, manager = true).call("POST", "/api/login-design/tenant", design)
        assertThat(answer.statusCode()).withFailMessage(answer.body()).isEqualTo(200)
        return tenant
    }

    @Test
    fun `login page shows the tenant's design, title, favicon and CSRF token on each of its routes`() {
        // The Browser carries the tenant id, so each page is rendered with this tenant's design.
        // The colour #13579b is what the data-design pattern below looks for.
        val browser = Browser(tenantWithDesign("#13579b").toString())
        for (path in listOf("/login", "/login/error", "/registration/confirm", "/account/reset", "/about/imprint")) {
            val page = browser.get(path)
            assertThat(page.statusCode()).withFailMessage("$path: ${page.statusCode()}").isEqualTo(200)
            assertThat(page.body())
                .contains("<title>${standIns.services.loginConfig["platformTitle"]}</title>")
                .contains("""<link rel="icon" href="${standIns.services.loginConfig["favIcon"]}"""")
                .containsPattern("""<meta name="csrf-token" content="[^"]+" id="csrf"/>""")
                .containsPattern("""<template id="login-design" data-design='[^']*#13579b""")
                .contains("/signin/assets/main.js")
        }
        // In dev mode the page head loads the dev scripts in place of the built ones.
        val devHead = StringOutput().also { templates.render("commonHead.kte", mapOf("base" to BaseViewModel(true, null, null, "Dev", false, null)), it) }
        assertThat(devHead.toString()).contains("/signin/src/main.tsx").doesNotContain("/signin/assets/main.js")
    }

    @Test
    fun `login icon comes from drive with its cache headers, the default when the tenant has none`() {
        val bytes = byteArrayOf(-119, 80, 78, 71, 1, 2, 3)
        val browser = Browser(tenantWithDesign("#654321", bytes).toString())
        // Sent with the raw HTTP client and a byte handler so the body can be compared byte for
        // byte. The tenant is named by the X-just-tenantId header.
        val cached = browser.http.send(
            HttpRequest.newBuilder(URI.create("$base/login-icon/v1"))
                .header("X-just-tenantId", browser.tenantId).build(),
            HttpResponse.BodyHandlers.ofByteArray(),
        )
        assertThat(cached.statusCode()).isEqualTo(200)
        assertThat(cached.body()).isEqualTo(bytes)
        assertThat(cached.headers().firstValue("Content-Type")).hasValue("image/png")
        // The versioned /login-icon/v1 may be cached publicly for 2592000 seconds (30 days). The
        // unversioned /login-icon must not be stored at all.
        assertThat(cached.headers().firstValue("Cache-Control")).hasValue("max-age=2592000, public")
        assertThat(browser.get("/login-icon").headers().firstValue("Cache-Control")).hasValue("no-store")

        // A random tenant id that never stored a design. The icon route answers with a 302 to the
        // default image instead of bytes, and allows one day (86400 seconds) of public caching.
        val none = Browser(UUID.randomUUID().toString()).get("/login-icon")
        assertThat(none.statusCode()).isEqualTo(302)
        assertThat(location(none)).endsWith("/default.png")
        assertThat(none.headers().firstValue("Cache-Control")).hasValue("max-age=86400, public")
    }

    @Test
    fun `error page renders with the status`() {
        // The request asks for HTML, so the 404 is checked as the rendered error page with its
        // title and status text. The next assertion shows that an existing file under /images
        // still answers 200.
        val page = Browser().get("/images/missing.svg", "Accept", "text/html")
        assertThat(page.statusCode()).isEqualTo(404)
        assertThat(page.body()).contains("<title>Fehler | Error</title>").contains("Status 404")
        assertThat(Browser().get("/images/paul-key.svg").statusCode()).isEqualTo(200)
    }
}
