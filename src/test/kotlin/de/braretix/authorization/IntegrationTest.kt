package de.braretix.authorization

import de.braretix.authorization.standin.StandIns
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.server.LocalServerPort
import java.net.CookieManager
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/**
 * The program's whole context on a free port, against the stand-ins (in-process ZooKeeper, embedded
 * Kafka, remote services and identity provider) started once per test JVM, and this machine's PostgreSQL.
 */
// The scheduled jobs are on, as in production (ScheduledJobsTest); their clean-ups also run once at the start.
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = ["just.auth.scheduledJobs.enabled=true"])
abstract class IntegrationTest {
    @LocalServerPort
    var port: Int = 0

    val base get() = "http://localhost:$port/auth"

    /** A browser behind the gateway: keeps its cookies, follows no redirect, sends the tenant header. */
    inner class Browser(val tenantId: String = StandIns.TENANT_ID.toString()) {
        val cookies = CookieManager()
        val http: HttpClient = HttpClient.newBuilder().cookieHandler(cookies).followRedirects(HttpClient.Redirect.NEVER).build()

        fun get(path: String, vararg headers: String): HttpResponse<String> =
            send(HttpRequest.newBuilder(uri(path)).GET(), headers)

        fun postForm(path: String, form: Map<String, String>, vararg headers: String): HttpResponse<String> =
            send(
                HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(formBody(form))),
                headers,
            )

        fun send(method: String, path: String, json: String?, vararg headers: String): HttpResponse<String> =
            send(
                HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/json")
                    .method(method, json?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody()),
                headers,
            )

        private fun send(builder: HttpRequest.Builder, headers: Array<out String>): HttpResponse<String> {
            builder.header("X-just-tenantId", tenantId)
            if (headers.isNotEmpty()) builder.headers(*headers)
            return http.send(builder.build(), HttpResponse.BodyHandlers.ofString())
        }

        private fun uri(path: String) = URI.create(if (path.startsWith("http")) path else base + path)

        /** The CSRF token of the page at path, as the login frontend reads it from its meta tag. */
        fun csrf(path: String = "/login"): String =
            Regex("""name="csrf-token" content="([^"]+)"""").find(get(path).body())!!.groupValues[1]

        /** Form login with the user backend's credentials; the answer's Location says where it went. */
        fun login(username: String, password: String, vararg extra: Pair<String, String>): HttpResponse<String> =
            postForm("/login", mapOf("username" to username, "password" to password, "_csrf" to csrf()) + extra)
    }

    companion object {
        // Started and seeded when the class loads, and known as system properties: the ZooKeeper config data
        // (with the seeded jwtfilter keys) is read while the environment is prepared, before any test property source.
        val standIns: StandIns = StandIns().start(0, 0, 0, 0).seed()
            .also { it.properties().forEach { (key, value) -> System.setProperty(key, value) } }

        fun formBody(form: Map<String, String>) =
            form.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, Charsets.UTF_8)}" }
    }
}
