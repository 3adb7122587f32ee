package de.braretix.authorization

import de.braretix.authorization.standin.OidcProviderStandIn
import org.assertj.core.api.Assertions.assertThat
import java.net.http.HttpResponse
import java.util.UUID

/** Single sign-on through the OpenID Connect stand-in: its providers, its users and the way through it. */
abstract class SsoTestBase : ApiTestBase() {
    val issuer get() = standIns.idp.issuer

    /** A provider as the admin app posts it to /api/sso/providers, pointing at the stand-in. */
    fun providerJson(name: String, targets: String = "\"DESKTOP\"", secretExpiresAt: Long? = null) = """
        {"idpName":"$name","clientId":"client-$name","clientSecret":"idp-secret","userNameAttribute":"preferred_username",
         "scope":"openid profile email","issuerUri":"$issuer","authorizationUri":"$issuer/authorize",
         "tokenUri":"$issuer/token","userInfoUri":"$issuer/userinfo","jwkSetUri":"$issuer/jwks",
         "endSessionEndpoint":"$issuer/end_session","targets":[$targets],"clientSecretExpiresAt":$secretExpiresAt}"""

    fun createProvider(manager: Caller, name: String, targets: String = "\"DESKTOP\"", secretExpiresAt: Long? = null): String {
        val created = manager.call("POST", "/api/sso/providers", providerJson(name, targets, secretExpiresAt))
        assertThat(created.statusCode()).withFailMessage(created.body()).isEqualTo(200)
        return json(created.body())["id"] as String
    }

    /** The next login at the stand-in is this new user, who also exists in the user backend for the tenant. */
    fun idpUser(tenantId: UUID): Pair<String, Long> {
        val name = "sso-" + UUID.randomUUID().toString().take(8)
        val profileId = standIns.services.addUser(tenantId, name, "password", "$name@example.com", "Sso", "User")
        standIns.idp.user = OidcProviderStandIn.User("sub-$name", name, "$name@example.com")
        return name to profileId
    }

    /** /oauth2/authorization/{id} → the stand-in's authorize → the callback; the callback's answer. */
    fun ssoLogin(browser: Browser, registrationId: String): HttpResponse<String> {
        val toIdp = location(browser.get("/oauth2/authorization/$registrationId"))
        assertThat(toIdp).startsWith("$issuer/authorize")
        val callback = location(browser.get(toIdp))
        assertThat(callback).startsWith("$base/login/oauth2/code/$registrationId?")
        return browser.get(callback, "Accept", "text/html")
    }

    fun authorizeQuery() = formBody(
        mapOf("response_type" to "code", "client_id" to "just-auth-login", "redirect_uri" to LOGIN_REDIRECT, "scope" to "openid", "state" to "st")
    )

    /** From the saved /oauth2/authorize after the login: the code swapped for the login client's tokens. */
    fun tokensAfterLogin(browser: Browser, afterLogin: HttpResponse<String>): Map<String, Any?> {
        assertThat(location(afterLogin)).contains("/oauth2/authorize")
        val withCode = location(browser.get(location(afterLogin), "Accept", "text/html"))
        assertThat(withCode).startsWith(LOGIN_REDIRECT).contains("state=st")
        val code = Regex("code=([^&]+)").find(withCode)!!.groupValues[1]
        val answer = browser.postForm(
            "/oauth2/token", mapOf("grant_type" to "authorization_code", "code" to code, "redirect_uri" to LOGIN_REDIRECT),
            "Authorization", basic("just-auth-login", LOGIN_SECRET),
        )
        assertThat(answer.statusCode()).withFailMessage(answer.body()).isEqualTo(200)
        return json(answer.body())
    }
}
