/*
 * Builds the RestClient for internal calls, which forwards the incoming request's just-token
 * header. The singleton client's interceptor delegates to a request-scoped interceptor only while
 * request attributes are bound to the thread; otherwise the call goes out unchanged.
 */
package de.braretix.authorization.config

import jakarta.servlet.http.HttpServletRequest
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Scope
import org.springframework.context.annotation.ScopedProxyMode
import org.springframework.http.HttpRequest
import org.springframework.http.client.ClientHttpRequestInterceptor
import org.springframework.web.client.RestClient
import org.springframework.web.context.WebApplicationContext
import org.springframework.web.context.request.RequestContextHolder

@Configuration
class InternalRestClientConfig {
    @Bean
    fun internalRestClient(
        internalApiAuthInterceptor: ClientHttpRequestInterceptor,
        builder: RestClient.Builder
    ): RestClient {
        // Outside a web request (a Kafka listener, a scheduled job) there is no header to copy, and the
        // request-scoped interceptor cannot be resolved.
        return builder
            .requestInterceptor { req, body, execution ->
                if (RequestContextHolder.getRequestAttributes() == null) execution.execute(req, body)
                else internalApiAuthInterceptor.intercept(req, body, execution)
            }
            .build()
    }

    /**
     * Request scope with a class-based proxy lets the singleton client hold one reference that
     * resolves to the current request's interceptor on each call.
     */
    @Bean
    @Scope(
        value = WebApplicationContext.SCOPE_REQUEST,
        proxyMode = ScopedProxyMode.TARGET_CLASS
    )
    fun internalApiAuthInterceptor(request: HttpServletRequest): ClientHttpRequestInterceptor {
        return ClientHttpRequestInterceptor { req, body, execution ->
            execution.execute(
                req.withAuthHeadersFrom(request),
                body
            )
        }
    }

    companion object {
        private fun HttpRequest.withAuthHeadersFrom(from: HttpServletRequest): HttpRequest {
            // headers.add appends to any just-token value already on the outgoing request rather
            // than replacing it.
            headers.add("just-token", from.getHeader("just-token"))
            return this
        }
    }
}
