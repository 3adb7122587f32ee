/*
 * Talks to a remote service over HTTP to authenticate users and to fetch login-page settings. Both
 * calls share one RestClient, built at construction from the configured base URL and the injected
 * interceptor. Login posts the credentials as JSON, optionally adds a tenant header, and maps an
 * OK response to JustUser through toJustUser.
 */
package de.braretix.authorization.connector

import de.braretix.authorization.id.TenantId
import de.braretix.authorization.oauth2.JustAuthenticationDetails
import de.braretix.authorization.oauth2.JustToroUser
import de.braretix.authorization.oauth2.JustUser
import de.braretix.authorization.oauth2.LoginDto
import de.braretix.authorization.oauth2.toJustUser
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import org.springframework.http.client.ClientHttpRequestInterceptor
import org.springframework.security.core.userdetails.UsernameNotFoundException
import org.springframework.stereotype.Service
import org.springframework.web.client.RestClient
import org.springframework.web.client.toEntity

@Service
class ToroConnector(
    @Value("\${just.toro.internal}") val toroInternalUrl: String,
    restClientBuilder: RestClient.Builder,
    addTenantHeaderInterceptor: ClientHttpRequestInterceptor,
) {
    /**
     * The interceptor is applied to every request sent through this client, on top of any headers
     * set per call.
     */
    val restClient: RestClient =
        restClientBuilder.requestInterceptor(addTenantHeaderInterceptor).baseUrl(toroInternalUrl).build()

    companion object {
        val LOG: Logger = LoggerFactory.getLogger(ToroConnector::class.java)
    }

    fun retrieveUser(username: String?, password: String?, tenantId: TenantId? = null): JustUser? {
        // Null or blank credentials fail at once, without an HTTP call.
        return if (username.isNullOrBlank() || password.isNullOrBlank()) {
            throw UsernameNotFoundException("Username and password cannot be blank")
        } else {
            restClient.post()
                .uri("/auth/login/")
                .accept(MediaType.APPLICATION_JSON)
                .headers { headers -> tenantId?.let { headers.set(JustAuthenticationDetails.TENANT_ID_HEADER_NAME, it.value.toString()) } }
                .body(LoginDto(username, password))
                .exchange { _, clientResponse ->
                    if (clientResponse.statusCode != HttpStatus.OK) {
                        // Because exchange bypasses the default status handling, every status
                        // other than 200 ends here, including other 2xx codes such as 201.
                        val message = "Status ${clientResponse.statusCode} when retrieving user: $username"
                        LOG.info(message)
                        throw UsernameNotFoundException(message)
                    } else {
                        // An OK response with an empty body is rejected the same way as a failed
                        // login.
                        val toroUser =
                            clientResponse.bodyTo(JustToroUser::class.java)
                                ?: throw UsernameNotFoundException("Null returned from toro when trying to load user $username")
                        toroUser.toJustUser()
                    }
                }
        }
    }

    data class LoginConfigData(val platformTitle: String, val favIcon: String)

    /**
     * The defaults apply only to a null body; an error status makes retrieve throw instead of
     * falling back.
     */
    fun getLoginConfig(): LoginConfigData =
        restClient.get().uri("/login/config").retrieve().toEntity<LoginConfigData>().body
            ?: LoginConfigData("Sample Portal", "/default-favicon.png")
}
