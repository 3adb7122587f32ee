/*
 * Sets up outgoing Spring RestClient calls. Each RestClient builder this customizer is applied to
 * gets a request factory with the configured connect and read timeouts and the "just" SSL bundle.
 * A request-scoped interceptor copies the tenant header from the current incoming servlet request
 * onto each outbound request. The interceptor is a class-based scoped proxy, so singletons can
 * hold it, but it only resolves while a servlet request is active.
 */
package de.braretix.authorization.config

import de.braretix.authorization.oauth2.JustAuthenticationDetails
import jakarta.servlet.http.HttpServletRequest
import java.time.Duration
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.http.client.ClientHttpRequestFactoryBuilder
import org.springframework.boot.http.client.HttpClientSettings
import org.springframework.boot.restclient.RestClientCustomizer
import org.springframework.boot.ssl.SslBundles
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Scope
import org.springframework.context.annotation.ScopedProxyMode
import org.springframework.http.HttpRequest
import org.springframework.http.client.ClientHttpRequestInterceptor
import org.springframework.stereotype.Component

@Component
class RestConfig(
    @Value("\${just.auth.rest-client.connect-timeout}") private val connectTimeout: Duration,
    @Value("\${just.auth.rest-client.read-timeout}") private val readTimeout: Duration,
) {

    @Bean
    fun restClientCustomizer(sslBundles: SslBundles): RestClientCustomizer =
        RestClientCustomizer {
            // Starts from the defaults and overrides only the timeouts and SSL; getBundle throws
            // if no bundle named "just" is configured.
            val settings: HttpClientSettings =
                HttpClientSettings.defaults()
                    .withConnectTimeout(connectTimeout)
                    .withReadTimeout(readTimeout)
                    .withSslBundle(sslBundles.getBundle("just"))
            // detect() builds the factory with whichever supported HTTP client library is on the
            // classpath.
            it.requestFactory(
                ClientHttpRequestFactoryBuilder.detect().build(settings)
            )
        }

    /**
     * Built once per incoming request, so the lambda captures that request's HttpServletRequest.
     */
    @Bean
    @Scope(value = "request", proxyMode = ScopedProxyMode.TARGET_CLASS)
    fun addTenantHeaderInterceptor(request: HttpServletRequest): ClientHttpRequestInterceptor =
        ClientHttpRequestInterceptor { r, body, ex -> ex.execute(r.withTenantHeaderFrom(request), body) }

    /**
     * Uses add rather than set, so a tenant header already on the outbound request is kept and
     * this value is appended.
     */
    private fun HttpRequest.withTenantHeaderFrom(from: HttpServletRequest) = apply {
        headers.add(JustAuthenticationDetails.TENANT_ID_HEADER_NAME, from.getHeader(JustAuthenticationDetails.TENANT_ID_HEADER_NAME))
    }

}
