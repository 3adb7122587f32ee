/*
 * Drives the SSO REST API as a tenant manager: creating, listing, updating, defaulting and
 * deleting providers, looking up endpoints from an issuer's discovery document, and the error
 * codes for bad input. Each test works in a fresh random tenant, so a listing shows only the
 * providers that test created.
 */
package de.braretix.authorization

import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import java.util.UUID

class SsoApiTest : SsoTestBase() {
    @Test
    fun `a tenant manager lists, updates and deletes the tenant's providers`() {
        val manager = caller(UUID.randomUUID(), manager = true)
        // A blank issuer is no issuer.
        val created = manager.call("POST", "/api/sso/providers", providerJson("Crud IdP").replace("\"issuerUri\":\"$issuer\"", "\"issuerUri\":\" \""))
        assertThat(json(created.body())).containsEntry("issuerUri", null)
        val id = json(created.body())["id"] as String
        val page = json(manager.call("GET", "/api/sso").body())
        @Suppress("UNCHECKED_CAST") val listed = (page["identityProviders"] as List<Map<String, Any?>>).single()
        // For the secret "idp-secret" the listing keeps the first six characters and adds 34
        // asterisks, 40 characters in all; the redirect URI is built from the provider's id.
        assertThat(listed).containsEntry("id", id).containsEntry("clientSecret", "idp-se" + "*".repeat(34))
            .containsEntry("redirectUri", "http://localhost:8080/auth/login/oauth2/code/$id")

        // Only three fields are sent, yet the answer still carries tokenUri, so fields left out
        // keep their values; the empty clientSecret comes back as null.
        val updated = manager.call("PUT", "/api/sso/providers/$id", """{"idpName":"Renamed IdP","clientSecret":"","enabled":false}""")
        assertThat(json(updated.body())).containsEntry("idpName", "Renamed IdP").containsEntry("clientSecret", null)
            .containsEntry("enabled", false).containsEntry("tokenUri", "$issuer/token")
        // A disabled provider cannot become the default.
        assertThat(json(manager.call("PUT", "/api/sso/providers/$id/default").body()))
            .containsEntry("errorCode", "INVALID_IDENTITY_PROVIDER_CONFIGURATION")

        assertThat(manager.call("DELETE", "/api/sso/providers/$id").statusCode()).isEqualTo(204)
        assertThat(json(manager.call("GET", "/api/sso").body())["identityProviders"] as List<*>).isEmpty()
    }

    @Test
    fun `resolve from issuer reads the stand-in's discovery document`() {
        // The full discovery URL goes in, yet issuerUri comes back as the bare issuer, and the
        // endpoints are read from that document.
        val resolved = resolve(caller(manager = true), "$issuer/.well-known/openid-configuration")
        assertThat(resolved).containsEntry("issuerUri", issuer).containsEntry("reachable", true).containsEntry("errorCode", null)
        @Suppress("UNCHECKED_CAST")
        assertThat(resolved["metadata"] as Map<String, Any?>).containsEntry("authorizationUri", "$issuer/authorize")
            .containsEntry("tokenUri", "$issuer/token").containsEntry("jwkSetUri", "$issuer/jwks")
            .containsEntry("endSessionEndpoint", "$issuer/end_session")
    }

    @Test
    fun `bad issuers, bad providers and foreign providers answer with their error codes`() {
        val manager = caller(manager = true)
        assertThat(resolve(manager, "ftp://nowhere")).containsEntry("errorCode", "INVALID_ISSUER_URI")
        assertThat(resolve(manager, "$issuer/unknown")).containsEntry("errorCode", "WELL_KNOWN_REQUEST_FAILED")

        // idpName is given and so does not appear in the message; the blank clientId counts as
        // missing, and the message lists the missing fields in this fixed order.
        val missing = manager.call("POST", "/api/sso/providers", """{"idpName":"Half IdP","clientId":" "}""")
        assertThat(missing.statusCode()).isEqualTo(400)
        assertThat(json(missing.body())).containsEntry("errorCode", "INVALID_IDENTITY_PROVIDER_CONFIGURATION")
            .containsEntry("message", "Missing required fields: clientId, userNameAttribute, authorizationUri, tokenUri, jwkSetUri, targets")

        val foreign = createProvider(caller(UUID.randomUUID(), manager = true), "Foreign IdP")
        // A provider of another tenant answers 404, not 403, as if it did not exist.
        val notFound = manager.call("PUT", "/api/sso/providers/$foreign/default")
        assertThat(notFound.statusCode()).isEqualTo(404)
        assertThat(json(notFound.body())).containsEntry("errorCode", "IDENTITY_PROVIDER_NOT_FOUND")

        assertThat(caller().call("GET", "/api/sso").statusCode()).isEqualTo(403)
    }

    private fun resolve(manager: Caller, issuerUri: String) =
        json(manager.call("POST", "/api/sso/resolve-from-issuer", """{"issuerUri":"$issuerUri"}""").body())
}
