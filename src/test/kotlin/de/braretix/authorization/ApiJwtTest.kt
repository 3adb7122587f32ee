/*
 * Tests JWT issuance end to end. It covers /api/jwt for a logged-in browser session and for a
 * just-id cookie, the tenant change that reissues the cookie for super admins only, the subdomain
 * switch driven through a ZooKeeper node, and the version shown by actuator info. Tokens are
 * checked with the application's JwtVerifier.
 */
package de.braretix.authorization

import de.braretix.jwtfilter.verifier.JwtVerificationConstraintBuilder
import de.braretix.jwtfilter.verifier.JwtVerifier
import org.apache.curator.framework.CuratorFrameworkFactory
import org.apache.curator.retry.RetryOneTime
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import java.util.UUID

class ApiJwtTest : ApiTestBase() {
    @Autowired
    lateinit var jwtVerifier: JwtVerifier

    /**
     * Verifies the token and returns its claims. Verification requires a subject, so a token
     * without one fails here.
     */
    private fun claims(jwt: String) = jwtVerifier.verify(JwtVerificationConstraintBuilder().withRequireSubject(), jwt)

    @Test
    fun `GET api jwt gives a logged-in user a JWT of its profile, which then serves as the just-id cookie`() {
        val user = caller()
        val browser = Browser()
        // A successful form login answers with a 302 redirect.
        val login = browser.login(user.name, "password")
        assertThat(login.statusCode()).isEqualTo(302)
        val answer = browser.get("/api/jwt", "Accept", "application/json")
        assertThat(answer.statusCode()).withFailMessage(answer.body()).isEqualTo(200)
        // The body is a JSON string, so its surrounding quotes are trimmed to get the raw token.
        val jwt = answer.body().trim('"')
        assertThat(claims(jwt).subject).isEqualTo("${user.profileId}")

        // A fresh Browser has no session, so this 200 comes from the cookie alone.
        val withCookie = Browser().get("/api/jwt", "Cookie", "just-id=$jwt", "Accept", "application/json")
        assertThat(withCookie.statusCode()).isEqualTo(200)
        // The path requires the cookie: the same token in the header does not log in.
        assertThat(user.call("GET", "/api/jwt").statusCode()).isEqualTo(401)
    }

    @Test
    fun `PUT api tenant change gives a super admin a just-id cookie for the new tenant and refuses a tenant manager`() {
        val admin = caller(superAdmin = true)
        val target = UUID.randomUUID()
        // The tenant id is given as a type and a UUID separated by a comma.
        val answer = admin.call("PUT", "/api/tenant/change?tenantId=TENANT,$target")
        assertThat(answer.statusCode()).withFailMessage(answer.body()).isEqualTo(200)
        // single fails the test unless exactly one just-id cookie is set.
        val cookie = answer.headers().allValues("Set-Cookie").single { it.startsWith("just-id=") }
        // The cookie value ends at the first semicolon, where its attributes begin.
        val claims = claims(cookie.substringAfter("just-id=").substringBefore(';'))
        assertThat(claims.subject).isEqualTo("${admin.profileId}")
        assertThat(claims.getClaimValue("tenantId")).isEqualTo("TENANT,$target")
        assertThat(claims.getClaimValue("login_id")).isEqualTo("${admin.loginId}")

        assertThat(caller(manager = true).call("PUT", "/api/tenant/change?tenantId=TENANT,$target").statusCode()).isEqualTo(403)
    }

    @Test
    fun `with subdomains on, a login lands on the tenant's subdomain and the tenant change of a request that carries a tenant is refused`() {
        val admin = caller(superAdmin = true)
        // Each run changes to a new random tenant and yields only the status code.
        val change = { admin.call("PUT", "/api/tenant/change?tenantId=TENANT,${UUID.randomUUID()}").statusCode() }
        // use closes the ZooKeeper client after the block.
        CuratorFrameworkFactory.newClient(standIns.zookeeper.connectString, RetryOneTime(100)).use { zk ->
            zk.start()
            val node = "/just/config/just/common/subdomainsEnabled"
            // orSetData and creatingParentsIfNeeded let this write succeed whether or not the node
            // exists yet.
            zk.create().orSetData().creatingParentsIfNeeded().forPath(node, "true".toByteArray())
            try {
                // A 403 on the change shows the refresh has applied the flag, so the test waits
                // for it before logging in.
                await(403, change)
                val user = caller()
                assertThat(user.browser.login(user.name, "password").headers().firstValue("Location")).hasValue("http://standin.localhost:8080")
            } finally {
                // The finally block turns the flag off and waits for 200 again, so later tests see
                // subdomains off even when an assertion fails.
                zk.setData().forPath(node, "false".toByteArray())
                await(200, change)
            }
        }
    }

    /** The configuration follows ZooKeeper through a refresh event: waits until the answer is the expected one. */
    private fun await(status: Int, call: () -> Int) {
        // Polls every 200 ms for at most 20 seconds. The final assertion makes one more call, so a
        // timeout fails with that call's status.
        val until = System.currentTimeMillis() + 20_000
        while (call() != status && System.currentTimeMillis() < until) Thread.sleep(200)
        assertThat(call()).isEqualTo(status)
    }

    @Test
    fun `actuator info shows the version`() {
        val answer = Browser().get("/actuator/info", "Accept", "application/json")
        assertThat(answer.statusCode()).isEqualTo(200)
        // The body is matched as text, so the JSON must hold this exact key and value without
        // spaces.
        assertThat(answer.body()).contains("\"VERSION\":\"1.0.0-SNAPSHOT\"")
    }
}
