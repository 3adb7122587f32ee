// Stand-in for an external OpenID Connect identity provider (for single sign-on): discovery,
// authorize (logs in the configured user without a form and redirects with a code), token (id token
// signed RS256 by its own generated key), JWKS, userinfo and end session. Test classpath only.
package de.braretix.authorization.standin

import com.nimbusds.jose.JOSEObjectType
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.crypto.RSASSASigner
import com.nimbusds.jose.jwk.JWKSet
import com.nimbusds.jose.jwk.RSAKey
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class OidcProviderStandIn {
    /** The user /authorize logs in. */
    data class User(val sub: String, val username: String, val email: String, val name: String? = null)

    private data class Grant(
        val clientId: String,
        val redirectUri: String,
        val nonce: String?,
        val scope: String?,
        val codeChallenge: String?,
        val codeChallengeMethod: String?,
        val user: User,
    )

    @Volatile var user = User("alice", "alice", "alice@example.com", "Alice Example")

    /**
     * A new key and key id are made for each instance, so id tokens from an earlier instance no
     * longer verify against /jwks, unlike a provider that keeps its signing key.
     */
    private val key: RSAKey = RSAKeyGenerator(2048).keyID(UUID.randomUUID().toString()).generate()
    private val codes = ConcurrentHashMap<String, Grant>()
    private val accessTokens = ConcurrentHashMap<String, User>()
    private var server: HttpServer? = null

    val port: Int get() = server!!.address.port
    val issuer: String get() = "http://localhost:$port"

    fun start(port: Int = 18090): OidcProviderStandIn {
        server = HttpServer.create(InetSocketAddress(port), 0).apply {
            createContext("/") { ex ->
                try {
                    handle(ex)
                } catch (e: Exception) {
                    ex.send(400, mapOf("error" to "invalid_request", "error_description" to e.toString()))
                }
            }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
    }

    private fun handle(ex: HttpExchange) {
        when (ex.requestURI.path) {
            "/.well-known/openid-configuration" -> ex.send(
                200, mapOf(
                    "issuer" to issuer,
                    "authorization_endpoint" to "$issuer/authorize",
                    "token_endpoint" to "$issuer/token",
                    "userinfo_endpoint" to "$issuer/userinfo",
                    "jwks_uri" to "$issuer/jwks",
                    "end_session_endpoint" to "$issuer/end_session",
                    "response_types_supported" to listOf("code"),
                    "grant_types_supported" to listOf("authorization_code"),
                    "subject_types_supported" to listOf("public"),
                    "id_token_signing_alg_values_supported" to listOf("RS256"),
                    "scopes_supported" to listOf("openid", "profile", "email"),
                    "token_endpoint_auth_methods_supported" to listOf("client_secret_basic", "client_secret_post"),
                    "code_challenge_methods_supported" to listOf("S256", "plain"),
                    "claims_supported" to listOf("sub", "preferred_username", "email", "name"),
                )
            )
            "/authorize" -> authorize(ex, params(ex.requestURI.rawQuery))
            "/token" -> token(ex)
            "/jwks" -> ex.send(200, JWKSet(key.toPublicJWK()).toJSONObject())
            "/userinfo" -> {
                val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                val user = token?.let { accessTokens[it] }
                if (user == null) {
                    ex.responseHeaders.set("WWW-Authenticate", "Bearer error=\"invalid_token\"")
                    ex.send(401)
                } else ex.send(200, claims(user))
            }
            "/end_session" -> {
                val q = params(ex.requestURI.rawQuery)
                // Any post_logout_redirect_uri is followed and no id_token_hint is checked, unlike
                // providers that redirect only to logout URIs registered for the client.
                val target = q["post_logout_redirect_uri"]
                if (target == null) ex.send(200, "signed out".toByteArray(), "text/plain")
                else redirect(ex, target, listOfNotNull(q["state"]?.let { "state" to it }))
            }
            else -> ex.send(404)
        }
    }

    private fun authorize(ex: HttpExchange, q: Map<String, String>) {
        // Any redirect_uri is accepted, whereas an OpenID Connect provider redirects only to URIs
        // registered for the client.
        val redirectUri = q["redirect_uri"] ?: return ex.send(400, mapOf("error" to "invalid_request"))
        val state = listOfNotNull(q["state"]?.let { "state" to it })
        if (q["response_type"] != "code" || q["client_id"] == null) {
            return redirect(ex, redirectUri, listOf("error" to "unsupported_response_type") + state)
        }
        val code = UUID.randomUUID().toString()
        // Codes never expire and stay in the map until redeemed, where OAuth 2.0 wants them
        // short-lived.
        codes[code] = Grant(
            q.getValue("client_id"), redirectUri, q["nonce"], q["scope"],
            q["code_challenge"], q["code_challenge_method"], user
        )
        redirect(ex, redirectUri, listOf("code" to code) + state)
    }

    private fun token(ex: HttpExchange) {
        val form = params(String(ex.requestBody.readAllBytes()))
        // client_secret_basic carries the form-encoded client id before the colon
        val basicClientId = ex.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Basic ") }
            ?.let { String(Base64.getDecoder().decode(it.removePrefix("Basic "))).substringBefore(':') }
            ?.let { URLDecoder.decode(it, Charsets.UTF_8) }
        // No client secret is checked, in the header or in the form, so any caller naming the
        // grant's client id redeems the code; a real provider authenticates the client here.
        val clientId = basicClientId ?: form["client_id"]
        if (form["grant_type"] != "authorization_code") return ex.send(400, mapOf("error" to "unsupported_grant_type"))
        val grant = form["code"]?.let { codes.remove(it) }
        if (grant == null || grant.clientId != clientId || grant.redirectUri != form["redirect_uri"] ||
            !pkceMatches(grant, form["code_verifier"])
        ) return ex.send(400, mapOf("error" to "invalid_grant"))

        val accessToken = UUID.randomUUID().toString()
        // The access token is never removed, so /userinfo keeps accepting it after the advertised
        // 3600 seconds.
        accessTokens[accessToken] = grant.user
        val now = Instant.now()
        val idClaims = JWTClaimsSet.Builder()
            .issuer(issuer)
            .subject(grant.user.sub)
            .audience(grant.clientId)
            .issueTime(Date.from(now))
            .expirationTime(Date.from(now.plusSeconds(3600)))
            .claim("auth_time", now.epochSecond)
            .claim("nonce", grant.nonce)
            .claim("preferred_username", grant.user.username)
            .claim("email", grant.user.email)
            .claim("name", grant.user.name)
            .build()
        val idToken = SignedJWT(
            JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.keyID).type(JOSEObjectType.JWT).build(), idClaims
        ).apply { sign(RSASSASigner(key)) }.serialize()
        ex.send(
            200, mapOf(
                "access_token" to accessToken,
                "token_type" to "Bearer",
                "expires_in" to 3600,
                "scope" to grant.scope,
                "id_token" to idToken,
            )
        )
    }

    private fun pkceMatches(grant: Grant, verifier: String?): Boolean = when {
        grant.codeChallenge == null -> true
        verifier == null -> false
        grant.codeChallengeMethod == "plain" -> verifier == grant.codeChallenge
        else -> Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray())) == grant.codeChallenge
    }

    private fun claims(user: User): Map<String, Any?> = mapOf(
        "sub" to user.sub,
        "preferred_username" to user.username,
        "email" to user.email,
        "name" to user.name,
    )

    private fun redirect(ex: HttpExchange, target: String, params: List<Pair<String, String>>) {
        val query = params.joinToString("&") { (k, v) -> "$k=" + URLEncoder.encode(v, Charsets.UTF_8) }
        ex.responseHeaders.set("Location", if (query.isEmpty()) target else target + (if ('?' in target) "&" else "?") + query)
        ex.send(302)
    }

    private fun params(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
        }
}
