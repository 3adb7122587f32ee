/*
 * Runs complete browser logins through an identity provider registered via /api/sso. The service's
 * authorize endpoint sends the browser to /login, ssoLogin passes the provider's authorize step
 * and callback, and tokensAfterLogin replays the saved authorize request and swaps its code for
 * tokens, which introspection then checks. The tests also cover logout to the provider's
 * end-session endpoint, an unknown user, a tenant default provider for the entry point and the
 * Teams page, and the provider list on /oauth2/login.
 */
package de.braretix.authorization

import de.braretix.authorization.standin.OidcProviderStandIn
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import java.util.UUID

class SsoLoginTest : SsoTestBase() {
    @Test
    fun `a provider created through api sso serves a login that ends as the IdP's user`() {
        val tenant = UUID.randomUUID()
        val id = createProvider(caller(tenant, manager = true), "Api IdP")
        val (name, profileId) = idpUser(tenant)
        val browser = Browser(tenant.toString())
        assertThat(location(browser.get("/oauth2/authorize?${authorizeQuery()}", "Accept", "text/html"))).endsWith("/login")

        val tokens = tokensAfterLogin(browser, ssoLogin(browser, id))
        val login = introspect(tokens["access_token"] as String)
        // The sub claim is the IdP user's name, and profileId carries the prefixed form
        // PROFILE,<id> of the number addUser returned.
        assertThat(login).containsEntry("sub", name).containsEntry("profileId", "PROFILE,$profileId")

        // Logging out of that login goes on to the IdP's end-session endpoint with the IdP's id token.
        val justId = Caller(name, profileId, tenant, UUID.fromString(login["login_id"] as String)).jwt
        // A fresh browser carries no session, only the just-id cookie built from the login_id, so
        // the redirect rests on that token alone.
        val logout = Browser().get("/logout", "Cookie", "just-id=$justId")
        // The hint is the IdP's id token, a JWT whose encoded header begins with ey.
        assertThat(location(logout)).startsWith("$issuer/end_session?id_token_hint=ey")
    }

    @Test
    fun `an IdP user the tenant does not know ends on the login error page`() {
        val id = createProvider(caller(UUID.randomUUID(), manager = true), "Stranger IdP")
        // This user is never added to the tenant, so the callback finds no local account.
        standIns.idp.user = OidcProviderStandIn.User("sub-stranger", "stranger-" + UUID.randomUUID(), "stranger@example.com")
        assertThat(location(ssoLogin(Browser(), id))).endsWith("/auth/login/error?error=USER_NOT_FOUND")
    }

    @Test
    fun `a tenant's default provider takes the login entry point and the Teams page`() {
        val tenant = UUID.randomUUID()
        standIns.sendTenant(tenant, "SSO default", null)
        val manager = caller(tenant, manager = true)
        val id = createProvider(manager, "Default IdP")
        val (name, _) = idpUser(tenant)
        val browser = Browser(tenant.toString())
        // With subdomains off the default provider counts for every tenant: it is set only for these two requests.
        val (entry, teams) = try {
            // The finally clears the default even when an assertion here fails, because a default
            // left set would reroute the login entry of every later test.
            assertThat(manager.call("PUT", "/api/sso/providers/$id/default").body()).contains("\"defaultProvider\":true")
            browser.get("/oauth2/authorize?${authorizeQuery()}", "Accept", "text/html") to
                Browser(tenant.toString()).get("/teams", "User-Agent", "Microsoft Teams", "Accept", "text/html")
        } finally {
            assertThat(manager.call("DELETE", "/api/sso/default-provider").body()).doesNotContain("\"defaultProvider\":true")
        }
        // The redirect path carries the /auth prefix in front of the provider's authorization
        // endpoint.
        assertThat(location(entry)).endsWith("/auth/oauth2/authorization/$id")
        assertThat(teams.statusCode()).isEqualTo(200)
        assertThat(teams.body()).contains("<div id=\"root\">")

        // This login goes through the provider's own registration id, after the default has
        // already been cleared.
        val afterLogin = ssoLogin(browser, id)
        assertThat(browser.get("/teams/login/success").body()).contains("notifySuccess")
        val tokens = tokensAfterLogin(browser, afterLogin)
        assertThat(introspect(tokens["access_token"] as String)["sub"]).isEqualTo(name)
    }

    @Test
    fun `the oauth2 login page lists the tenant's desktop providers`() {
        val tenant = UUID.randomUUID()
        val manager = caller(tenant, manager = true)
        val desktop = createProvider(manager, "Desktop IdP")
        createProvider(manager, "Mobile IdP", "\"MOBILE_SOCIAL\"")
        val page = Browser(tenant.toString()).get("/oauth2/login")
        assertThat(page.statusCode()).isEqualTo(200)
        assertThat(page.body()).contains(desktop, "Desktop IdP").doesNotContain("Mobile IdP")
        // Without a default provider Teams is sent on to the tenant's start page.
        assertThat(location(Browser(tenant.toString()).get("/teams", "User-Agent", "Microsoft Teams"))).isEqualTo("http://localhost:8080")
    }
}
