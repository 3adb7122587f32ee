/*
 * Sets up Spring Security for an OAuth2 authorization server with two filter chains. The order-1
 * chain serves only the authorization-server endpoints: token, authorize, OIDC logout and
 * userinfo, with password-grant and mobile refresh-token support. The order-2 chain handles every
 * other request with form login, federated OAuth2 login, a TOTP step, remember-me and autologin.
 * Both chains send unauthenticated HTML requests to OIDCOrFormLoginEntrypoint, and both place a
 * JwtFilter before LogoutFilter. The same JWKSource feeds the token generator and the JWT decoder,
 * so tokens this server signs can be verified with its own keys.
 */
package de.braretix.authorization.config

import com.nimbusds.jose.jwk.source.JWKSource
import com.nimbusds.jose.proc.SecurityContext
import de.braretix.authorization.autologin.AutologinAuthenticationFilter
import de.braretix.authorization.autologin.AutologinAuthenticationProvider
import de.braretix.authorization.connector.JustCommonConfig
import de.braretix.authorization.connector.PermissionConnector
import de.braretix.authorization.filter.JwtFilter
import de.braretix.authorization.id.ProfileId
import de.braretix.authorization.id.TenantId
import de.braretix.authorization.oauth2.JustAuthenticationProvider
import de.braretix.authorization.oauth2.JustUser
import de.braretix.authorization.oauth2.JustUserAuthenticationToken
import de.braretix.authorization.oauth2.JustUserDetailService
import de.braretix.authorization.oauth2.JustUserInfoMapper
import de.braretix.authorization.oauth2.MobileClientRefreshTokenAuthenticationConverter
import de.braretix.authorization.oauth2.MobileClientRefreshTokenAuthenticationProvider
import de.braretix.authorization.oauth2.MobileOauth2RefreshTokenGenerator
import de.braretix.authorization.oauth2.client.DbOpaqueTokenIntrospector
import de.braretix.authorization.oauth2.client.JustAuthenticationManagerResolver
import de.braretix.authorization.oauth2.client.Oauth2AuthorizationService
import de.braretix.authorization.oauth2.client.SubdomainRedirectUriValidator
import de.braretix.authorization.oauth2.client.tenantId
import de.braretix.authorization.oauth2.passwordGrant.OAuth2PasswordGrantAuthenticationConverter
import de.braretix.authorization.oauth2.passwordGrant.OAuth2PasswordGrantAuthenticationProvider
import de.braretix.authorization.sso.IdpConfigurationService
import de.braretix.authorization.stats.UserStatsService
import de.braretix.authorization.tenant.TenantService
import de.braretix.authorization.token.JWTService
import de.braretix.authorization.token.LOGIN_ID
import de.braretix.authorization.token.RememberMeTokenRepository
import de.braretix.authorization.totp.TOTPAuthentication
import de.braretix.authorization.totp.TOTPAuthenticationException
import de.braretix.authorization.totp.TOTPAuthenticationManager
import de.braretix.authorization.totp.TOTPAuthenticationService
import de.braretix.authorization.totp.TOTPAuthenticationSuccessHandler
import de.braretix.authorization.totp.TOTPAwareAccessDeniedHandler
import de.braretix.authorization.totp.TOTPAwareRememberMeService
import de.braretix.authorization.totp.TOTPAwareUsernamePasswordAuthenticationFilter
import de.braretix.authorization.trusteddevice.TrustedDeviceAuthenticationHandler
import de.braretix.authorization.util.CurrentRequest
import de.braretix.jwtfilter.verifier.JwtVerifier
import jakarta.servlet.http.Cookie
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.NoSuchAlgorithmException
import org.springframework.cloud.context.config.annotation.RefreshScope
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.DependsOn
import org.springframework.core.annotation.Order
import org.springframework.http.HttpMethod
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import org.springframework.security.authentication.AuthenticationEventPublisher
import org.springframework.security.authentication.AuthenticationManager
import org.springframework.security.authentication.DefaultAuthenticationEventPublisher
import org.springframework.security.authentication.event.AuthenticationFailureBadCredentialsEvent
import org.springframework.security.authorization.AuthorizationDecision
import org.springframework.security.authorization.AuthorizationManager
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder
import org.springframework.security.config.annotation.web.builders.HttpSecurity
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity
import org.springframework.security.config.annotation.web.configuration.OAuth2AuthorizationServerConfiguration
import org.springframework.security.config.annotation.web.configurers.ExceptionHandlingConfigurer
import org.springframework.security.config.http.SessionCreationPolicy
import org.springframework.security.core.Authentication
import org.springframework.security.core.AuthenticationException
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder
import org.springframework.security.crypto.password.DelegatingPasswordEncoder
import org.springframework.security.crypto.password.PasswordEncoder
import org.springframework.security.oauth2.core.OAuth2AuthenticationException
import org.springframework.security.oauth2.core.OAuth2Token
import org.springframework.security.oauth2.jwt.JwtDecoder
import org.springframework.security.oauth2.jwt.NimbusJwtEncoder
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2AuthorizationCodeRequestAuthenticationProvider
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2AuthorizationCodeRequestAuthenticationValidator
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository
import org.springframework.security.oauth2.server.authorization.settings.AuthorizationServerSettings
import org.springframework.security.oauth2.server.authorization.token.DelegatingOAuth2TokenGenerator
import org.springframework.security.oauth2.server.authorization.token.JwtGenerator
import org.springframework.security.oauth2.server.authorization.token.OAuth2AccessTokenGenerator
import org.springframework.security.oauth2.server.authorization.token.OAuth2RefreshTokenGenerator
import org.springframework.security.oauth2.server.authorization.token.OAuth2TokenGenerator
import org.springframework.security.web.AuthenticationEntryPoint
import org.springframework.security.web.DefaultRedirectStrategy
import org.springframework.security.web.SecurityFilterChain
import org.springframework.security.web.access.intercept.RequestAuthorizationContext
import org.springframework.security.web.authentication.AuthenticationEntryPointFailureHandler
import org.springframework.security.web.authentication.HttpStatusEntryPoint
import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter
import org.springframework.security.web.authentication.logout.CookieClearingLogoutHandler
import org.springframework.security.web.authentication.logout.LogoutFilter
import org.springframework.security.web.authentication.rememberme.RememberMeAuthenticationFilter
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher
import org.springframework.security.web.session.HttpSessionEventPublisher
import org.springframework.security.web.session.InvalidSessionStrategy
import org.springframework.security.web.session.RequestedUrlRedirectInvalidSessionStrategy
import org.springframework.security.web.util.matcher.MediaTypeRequestMatcher
import org.springframework.security.web.util.matcher.OrRequestMatcher
import org.springframework.stereotype.Service

/**
 * DependsOn makes Spring create the bean named "liquibase" before this configuration. RefreshScope
 * lets a refresh event rebuild this configuration's beans.
 */
@EnableWebSecurity
@RefreshScope
@DependsOn("liquibase")
@Configuration
class SecurityConfig(
    private val justAuthProvider: JustAuthenticationProvider,
    val totpAuthenticationManager: TOTPAuthenticationManager,
    private val autologinAuthenticationProvider: AutologinAuthenticationProvider
) {

    /**
     * Builds the manager used by the default chain. It tries autologinAuthenticationProvider, then
     * justAuthProvider, then totpAuthenticationManager. A provider that does not support the token
     * type is skipped, and the first one to return a result wins.
     */
    @Bean
    fun authManager(http: HttpSecurity): AuthenticationManager {
        // Uses the AuthenticationManagerBuilder that HttpSecurity holds as a shared object, so the
        // manager belongs to the chain that passed this http in.
        val authenticationManagerBuilder = http.getSharedObject(
            AuthenticationManagerBuilder::class.java
        )
        // A null parent stops a failed lookup from falling back to a globally configured manager.
        // Only the three providers listed here can authenticate.
        authenticationManagerBuilder.parentAuthenticationManager(null)
            .authenticationProvider(autologinAuthenticationProvider).authenticationProvider(justAuthProvider)
            .authenticationProvider(totpAuthenticationManager)
        return authenticationManagerBuilder.build()
    }

    /**
     * Lets authentication-event listeners count a failed TOTP check the same way as a wrong
     * password.
     */
    @Bean
    fun authenticationEventPublisher(): AuthenticationEventPublisher {
        val eventPublisher = DefaultAuthenticationEventPublisher()
        // TOTPAuthenticationException is not among the default mappings, so without this entry a
        // TOTP failure would not publish AuthenticationFailureBadCredentialsEvent.
        eventPublisher.setAdditionalExceptionMappings(
            mapOf(
                Pair(
                    TOTPAuthenticationException::class.java, AuthenticationFailureBadCredentialsEvent::class.java
                )
            )
        )
        return eventPublisher
    }

    /**
     * Order 1 puts this chain ahead of defaultSecurityFilterChain. Its security matcher limits it
     * to authorization-server endpoints, and every other request falls through to the order-2
     * chain.
     */
    @Bean
    @Order(1)
    fun authorizationServerSecurityFilterChain(
        http: HttpSecurity,
        registeredClientRepository: RegisteredClientRepository,
        justTokenGenerator: OAuth2TokenGenerator<out OAuth2Token>,
        jwkSource: JWKSource<SecurityContext>,
        logoutService: LogoutService,
        authorizationService: Oauth2AuthorizationService,
        tenantService: TenantService,
        trustedDeviceAuthenticationHandler: TrustedDeviceAuthenticationHandler,
        justAuthenticationProvider: JustAuthenticationProvider,
        entrypoint: OIDCOrFormLoginEntrypoint,
        subdomainRedirectUriValidator: SubdomainRedirectUriValidator,
        justUserInfoMapper: JustUserInfoMapper,
        jwtVerifier: JwtVerifier,
        justUserDetailService: JustUserDetailService
    ): SecurityFilterChain {
        // Builder for path matchers; used below to mark /connect/logout for the JwtFilter.
        val pathPatternRequestMatcher = PathPatternRequestMatcher.withDefaults()
        // Shares the JWK source with the authorization-server configurer so it serves and signs
        // with the same keys as justTokenGenerator.
        http.setSharedObject(JWKSource::class.java, jwkSource)
        http.oauth2ResourceServer {
            // Bearer tokens on these endpoints are checked by introspecting against the stored
            // authorizations in Oauth2AuthorizationService. The resolver picks the authentication
            // manager per request.
            it.authenticationManagerResolver(JustAuthenticationManagerResolver(DbOpaqueTokenIntrospector(authorizationService)))
        }
        // The lambda configures which endpoints exist, which request converters and providers they
        // use, and how they respond.
        http.oauth2AuthorizationServer {
            // Restricts this chain to the endpoints the configurer registers. Without this line
            // the chain would match every request, and the order-2 chain would never run.
            http.securityMatcher(it.endpointsMatcher)
            it.oidc { oidc ->
                oidc.logoutEndpoint { l ->
                    l.logoutResponseHandler(
                        OidcLogoutSuccessHandler(
                            tenantService, authorizationService, logoutService
                        )
                    )
                    // Failed OIDC logout requests go to a handler that receives the authorization
                    // service and client repository; successful ones go to
                    // OidcLogoutSuccessHandler.
                    l.errorResponseHandler(
                        LogoutConsentAuthenticationFailureHandler(
                            authorizationService, registeredClientRepository
                        )
                    )
                }
                // The userinfo response is built by justUserInfoMapper instead of the default
                // claim mapping.
                oidc.userInfoEndpoint { userInfo -> userInfo.userInfoMapper(justUserInfoMapper) }
            }
            .clientAuthentication { clientAuthentication ->
                clientAuthentication
                    .authenticationConverter(MobileClientRefreshTokenAuthenticationConverter())
                    .authenticationProvider(MobileClientRefreshTokenAuthenticationProvider(registeredClientRepository))
            }
            .authorizationEndpoint {
                // After a successful authorization request, this handler receives the
                // trusted-device handler before the redirect back to the client.
                it.authorizationResponseHandler(
                    InvalidateSessionAndAddTrustedDeviceAndRedirectHandler(
                        trustedDeviceAuthenticationHandler
                    )
                )
                // Replaces the validator on each authorization-code request provider. The
                // subdomain redirect-URI check runs first, then the default scope check, and a
                // failure in either rejects the request.
                it.authenticationProviders { providers ->
                    providers
                        .filterIsInstance<OAuth2AuthorizationCodeRequestAuthenticationProvider>().forEach { provider ->
                            provider.setAuthenticationValidator(subdomainRedirectUriValidator.andThen(OAuth2AuthorizationCodeRequestAuthenticationValidator.DEFAULT_SCOPE_VALIDATOR))
                        }
                }
            }
            .tokenEndpoint {
                // Adds a password grant to the token endpoint. It authenticates through
                // JustAuthenticationProvider and issues tokens with the same justTokenGenerator as
                // the other grants.
                it.accessTokenRequestConverter(OAuth2PasswordGrantAuthenticationConverter())
                    .authenticationProvider(
                        OAuth2PasswordGrantAuthenticationProvider(
                            justAuthenticationProvider, authorizationService, justTokenGenerator
                        )
                    )
            }
            .tokenGenerator(justTokenGenerator)
        }
        // Every request matched by this chain must be authenticated. Sessions are never created
        // here, but an existing one is used. The JwtFilter runs before LogoutFilter and applies
        // its cookie-verification matcher to /connect/logout.
        http.authorizeHttpRequests { it.anyRequest().authenticated() }
            .exceptionHandling { exceptions -> configureExceptionHandling(exceptions, entrypoint) }
            .sessionManagement { it.sessionCreationPolicy(SessionCreationPolicy.NEVER) }
            .exceptionHandling { exceptionHandling: ExceptionHandlingConfigurer<HttpSecurity?> ->
                exceptionHandling.accessDeniedHandler(
                    TOTPAwareAccessDeniedHandler(
                    )
                )
            }
            .addFilterBefore(
                JwtFilter(jwtVerifier, justUserDetailService)
                    .applyRequireCookieVerificationMatcher(pathPatternRequestMatcher.matcher("/connect/logout")),
                LogoutFilter::class.java
            )
        // Builds the chain from everything set on http above.
        return http.build()
    }

    /**
     * Fallback chain for every request the order-1 chain does not match.
     */
    @Bean
    @Order(2)
    fun defaultSecurityFilterChain(
        http: HttpSecurity,
        rememberMeServices: TOTPAwareRememberMeService,
        jwtVerifier: JwtVerifier,
        totpAuthenticationService: TOTPAuthenticationService,
        totpAuthenticationSuccessHandler: TOTPAuthenticationSuccessHandler,
        entrypoint: OIDCOrFormLoginEntrypoint,
        justLogoutSuccessHandler: JustLogoutSuccessHandler,
        justUserDetailService: JustUserDetailService,
        tenantService: TenantService,
        userStatsService: UserStatsService
    ): SecurityFilterChain {
        // Same matcher builder as in the order-1 chain, used for the logout and JwtFilter paths
        // below.
        val pathPatternRequestMatcher = PathPatternRequestMatcher.withDefaults()
        // A single manager instance is shared by form/OAuth2 login, the TOTP-aware
        // username/password filter and the autologin filter.
        val authenticationManager = authManager(http)
        // The rules are checked top down and the first match decides, so the permitAll entries
        // must stay ahead of anyRequest.
        val security = http.authorizeHttpRequests {
            // UNAUTHORIZED_PATHS is also exempted from CSRF below, so a path added there is both
            // public and CSRF-exempt.
            it.requestMatchers(*UNAUTHORIZED_PATHS).permitAll()
            it.requestMatchers("/login").permitAll()
            it.requestMatchers("/logout/consent").permitAll()
            it.requestMatchers("/totp/**").access(mfaAuthenticated())
            // fullyAuthenticated denies anonymous users and, in Spring Security's default trust
            // resolver, remember-me authentications.
            it.anyRequest().fullyAuthenticated()
        }.oauth2Login {
            l ->
            l.loginPage("/login")
            l.failureHandler(AuthenticationEntryPointFailureHandler(entrypoint))
            l.permitAll()
            l.successHandler(totpAuthenticationSuccessHandler)
        }.formLogin { formLogin ->
            formLogin.loginPage("/login").permitAll()
        }
        .authenticationManager(authenticationManager)
        .csrf { csrf -> csrf.ignoringRequestMatchers(*UNAUTHORIZED_PATHS, "/logout", "/api/**") }
        .sessionManagement { session ->
            session.sessionCreationPolicy(SessionCreationPolicy.NEVER)
                .invalidSessionStrategy(invalidSessionStrategy())
        }
        .rememberMe { remember -> remember.rememberMeServices(rememberMeServices) }
        .logout { logout ->
            logout
                .logoutRequestMatcher(
                    OrRequestMatcher(
                        pathPatternRequestMatcher.matcher(
                            HttpMethod.GET, "/logout"
                        ),
                        pathPatternRequestMatcher.matcher(
                            HttpMethod.POST, "/logout"
                        )
                    )
                )
                .permitAll().logoutSuccessHandler(justLogoutSuccessHandler).addLogoutHandler(
                    CookieClearingLogoutHandler(
                        JWTService.JUST_ID_CLEARING_COOKIE, GATEWAY_SESSION_COOKIE
                    )
                )
        }
        // This JwtFilter runs before LogoutFilter and applies its cookie-verification matcher to
        // the seven paths listed, /logout among them.
        security.addFilterBefore(
            JwtFilter(jwtVerifier, justUserDetailService).applyRequireCookieVerificationMatcher(
                OrRequestMatcher(
                    pathPatternRequestMatcher.matcher("/api/jwt"),
                    pathPatternRequestMatcher.matcher("/api/autologin/**"),
                    pathPatternRequestMatcher.matcher("/autologin/**"),
                    pathPatternRequestMatcher.matcher("/login"),
                    pathPatternRequestMatcher.matcher("/logout"),
                    pathPatternRequestMatcher.matcher("/teams"),
                    pathPatternRequestMatcher.matcher("/logout/consent")
                )
            ), LogoutFilter::class.java
        )
            .addFilterAt(
                TOTPAwareUsernamePasswordAuthenticationFilter(
                    totpAuthenticationService,
                    authenticationManager,
                    totpAuthenticationSuccessHandler,
                    rememberMeServices
                ), UsernamePasswordAuthenticationFilter::class.java
            )
            .addFilterAfter(
                AutologinAuthenticationFilter(authenticationManager, tenantService, userStatsService),
                RememberMeAuthenticationFilter::class.java
            )
            .exceptionHandling { exceptions -> configureExceptionHandling(exceptions, entrypoint) }
        // autologin after rememberMe
        return http.build()
    }

    /**
     * Publishes servlet session creation and destruction as Spring application events.
     */
    @Bean
    fun httpSessionEventPublisher(): HttpSessionEventPublisher {
        return HttpSessionEventPublisher()
    }

    /**
     * Chooses where to send an unauthenticated browser: the form login page, a login error page,
     * or the tenant's default external identity provider.
     */
    @Service
    open class OIDCOrFormLoginEntrypoint(
        val config: JustCommonConfig,
        val idpConfigurationService: IdpConfigurationService,
        val currentRequest: CurrentRequest
    ) : AuthenticationEntryPoint {

        /**
         * Fallback entry point; it redirects to /login.
         */
        val delegate = LoginUrlAuthenticationEntryPoint("/login")
        val redirectStrategy = DefaultRedirectStrategy()

        override fun commence(
            request: HttpServletRequest, response: HttpServletResponse, authException: AuthenticationException
        ) {
            // The client_id request parameter decides whether federation is allowed. Without a
            // client_id, or with a login client, federation is allowed unless federation=false is
            // sent. Any other client always gets the form login.
            val clientId = request.getParameter("client_id")
            val isJustLoginClient = JustOauthClients.isLoginClient(clientId)
            val preventFederation = if (clientId == null || isJustLoginClient) {
                // Only the exact value "false" turns federation off. A missing parameter or any
                // other value, such as "FALSE", leaves it on.
                request.getParameter("federation")?.equals("false") ?: false
            } else {
                true
            }
            if (preventFederation) {
                delegate.commence(request, response, authException)
                return
            } else if (authException is OAuth2AuthenticationException) {
                redirectStrategy.sendRedirect(
                    request, response, "/login/error?error=" + authException.error.errorCode
                )
                return
            } else {
                // The default IdP is looked up for the current tenant. The second argument is true
                // only when the client is the mobile login client. Example: no client_id and no
                // federation parameter, with a tenant default of registrationId "abc", redirects
                // to /oauth2/authorization/abc.
                val loginIdp = idpConfigurationService.getDefaultIdp(currentRequest.tenantId, clientId == JustOauthClients.JUST_MOBILE_LOGIN_CLIENT_ID)
                if (loginIdp != null) {
                    redirectStrategy.sendRedirect(
                        request, response, "/oauth2/authorization/${loginIdp.registrationId}"
                    )
                    return
                }
            }
            // Reached when the tenant has no default IdP.
            delegate.commence(request, response, authException)
        }
    }

    /**
     * Shared by both chains. Requests accepting text/html get OIDCOrFormLoginEntrypoint, and
     * requests accepting application/json get a bare 401 with no redirect.
     */
    private fun configureExceptionHandling(
        exceptions: ExceptionHandlingConfigurer<HttpSecurity>, entrypoint: OIDCOrFormLoginEntrypoint
    ): ExceptionHandlingConfigurer<HttpSecurity> {

        return exceptions.defaultAuthenticationEntryPointFor(
            entrypoint, MediaTypeRequestMatcher(MediaType.TEXT_HTML)
        ).defaultAuthenticationEntryPointFor(
            HttpStatusEntryPoint(HttpStatus.UNAUTHORIZED), MediaTypeRequestMatcher(
                MediaType.APPLICATION_JSON
            )
        )
    }

    /**
     * Redirects a request with an invalid session back to the URL it requested.
     */
    private fun invalidSessionStrategy(): InvalidSessionStrategy {
        val invalidSessionStrategy = RequestedUrlRedirectInvalidSessionStrategy()

        val redirectStrategy = DefaultRedirectStrategy()
        // Context-relative redirects drop the scheme and host and resolve against the servlet
        // context path.
        redirectStrategy.setContextRelative(true)
        invalidSessionStrategy.setRedirectStrategy(redirectStrategy)
        return invalidSessionStrategy
    }

    /**
     * Grants access only when the current Authentication is a TOTPAuthentication instance; any
     * other type is denied, anonymous included.
     */
    @Bean
    fun mfaAuthenticated(): AuthorizationManager<RequestAuthorizationContext> {
        return AuthorizationManager<RequestAuthorizationContext> { authentication, requestAuthorizationContext ->
            AuthorizationDecision(authentication.get() is TOTPAuthentication)
        }
    }

    /**
     * Remember-me service for the default chain. The key "just" is passed to the remember-me
     * service, and issued tokens are stored through RememberMeTokenRepository.
     */
    @Bean
    fun rememberMeServices(
        rememberMeTokenRepository: RememberMeTokenRepository,
        userDetailService: JustUserDetailService,
        permissionConnector: PermissionConnector,
        currentRequest: CurrentRequest
    ): TOTPAwareRememberMeService {
        val service = TOTPAwareRememberMeService(
            "just", userDetailService, rememberMeTokenRepository, permissionConnector, currentRequest
        )
        // Both the cookie and the login form parameter that requests remember-me are named
        // "remember".
        service.setCookieName("remember")
        service.setParameter("remember")
        // The cookie is marked secure, so browsers send it only over HTTPS.
        service.setUseSecureCookie(true)
        // 60 * 60 * 24 * 30 = 2,592,000 seconds, i.e. thirty days.
        service.setTokenValiditySeconds(THIRTY_DAYS_IN_SECONDS)
        return service
    }

    /**
     * Builds the generator used by the token endpoint and the password grant.
     * DelegatingOAuth2TokenGenerator asks each generator in order and returns the first non-null
     * token. The mobile refresh generator therefore only comes into play when the earlier
     * generators return null.
     */
    @Bean
    @RefreshScope
    fun justTokenGenerator(jwkSource: JWKSource<SecurityContext>): OAuth2TokenGenerator<out OAuth2Token> {
        val jwtGenerator = JwtGenerator(NimbusJwtEncoder(jwkSource))
        // For JWTs (self-contained access tokens and ID tokens) whose principal is a
        // JustUserAuthenticationToken, adds profile and login id claims. The tenant claim is added
        // only when the user has a tenant.
        jwtGenerator.setJwtCustomizer {
            val authToken = it.getPrincipal<JustUserAuthenticationToken>()
            if (authToken != null) {
                val user = authToken.justUser
                if (user.tenantId != null) {
                    it.claims.claim(
                        TenantId.jsonKey,
                        user.tenantId.toTypedString()
                    )
                }
                it.claims.claim(ProfileId.jsonKey, user.profileId.toTypedString())
                // Here LOGIN_ID comes from the token's loginId. The opaque access-token customizer
                // below takes it from the authorization id instead.
                it.claims.claim(LOGIN_ID, authToken.loginId)
            }
        }
        val accessTokenGenerator = OAuth2AccessTokenGenerator()
        // Customizes reference-format access tokens. The claims depend on the principal's type.
        accessTokenGenerator.setAccessTokenCustomizer {
            when (val principal = it.getPrincipal<Authentication>()?.principal) {
                is JustUser -> {
                    if (principal.tenantId != null) {
                        it.claims.claim(
                            TenantId.jsonKey, principal.tenantId.toTypedString()
                        )
                    }
                    it.claims.claim(ProfileId.jsonKey, principal.profileId.toTypedString())
                }

                is String -> {
                    // A String principal gets its tenant claim from the registered client's
                    // tenantId(), if the client has one. No profile claim is added.
                    val client = it.get<RegisteredClient>(RegisteredClient::class.java)
                    client?.tenantId()?.let { clientTenantId ->
                        it.claims.claim(TenantId.jsonKey, clientTenantId.toTypedString())
                    }
                }
            }
            // Removes the not-before claim from every token this generator issues.
            it.claims.claims { claims -> claims.remove("nbf") }
            // LOGIN_ID is set only when an authorization is present in the context.
            it.authorization?.let { authorization ->
                it.claims.claim(LOGIN_ID, authorization.id)
            }
        }
        val refreshTokenGenerator = OAuth2RefreshTokenGenerator()
        val mobileRefreshTokenGenerator = MobileOauth2RefreshTokenGenerator()
        return DelegatingOAuth2TokenGenerator(
            jwtGenerator, accessTokenGenerator, refreshTokenGenerator, mobileRefreshTokenGenerator
        )
    }

    /**
     * Verifies JWTs against the same JWK source that justTokenGenerator signs with, so both must
     * be refreshed together.
     */
    @Bean
    @RefreshScope
    fun jwtDecoder(jwkSource: JWKSource<SecurityContext>): JwtDecoder {
        return OAuth2AuthorizationServerConfiguration.jwtDecoder(jwkSource)
    }

    /**
     * Default settings, so the standard endpoint paths are used and no issuer is fixed here.
     */
    @Bean
    fun authorizationServerSettings(): AuthorizationServerSettings {
        return AuthorizationServerSettings.builder().build()
    }

    /**
     * New passwords are encoded as "{bcrypt}" plus a bcrypt $2B hash with cost 12, i.e. 2^12
     * key-expansion rounds. Stored hashes are matched by their {id} prefix, and a hash with no or
     * an unknown prefix fails to match with an IllegalArgumentException by default.
     */
    @Bean
    fun passwordEncoder(): PasswordEncoder {
        val defaultEncoding = "bcrypt"
        val encoders = HashMap<String, PasswordEncoder>()
        encoders[defaultEncoding] =
            BCryptPasswordEncoder(BCryptPasswordEncoder.BCryptVersion.valueOf("$2B"), TORO_BCRYPT_STRENGTH)
        return DelegatingPasswordEncoder(defaultEncoding, encoders)
    }

    companion object {
        /**
         * Standard servlet session cookie name.
         */
        const val SESSION_ID_COOKIE_NAME = "JSESSIONID"

        /**
         * Built once and reused for every logout through CookieClearingLogoutHandler.
         */
        val GATEWAY_SESSION_COOKIE = gatewaySessionCookie()
        private const val TORO_BCRYPT_STRENGTH = 12
        private const val KEY_SIZE = 2048
        private const val THIRTY_DAYS_IN_SECONDS = 60 * 60 * 24 * 30
        /**
         * Public paths for the default chain, also exempt from CSRF. /teams appears here and in
         * the JwtFilter matcher list.
         */
        private val UNAUTHORIZED_PATHS = arrayOf(
            "/oauth2/token/**",
            "/internal/**",
            "/error",
            "/images/**",
            "/account/**",
            "/registration/**",
            "/about/**",
            "/teams",
            "/login/error",
            "/login-icon",
            "/login-icon/**",
            "/oauth2/login",
            "/loggedOut",
            "/actuator/info"
        )

        /**
         * A cookie with max age 0 tells the browser to delete any cookie of the same name and
         * path. The path must stay "/" for the deletion to match.
         */
        private fun gatewaySessionCookie(): Cookie {
            val cookie = Cookie("SESSION", null)
            cookie.path = "/"
            cookie.maxAge = 0
            cookie.secure = true
            return cookie
        }

        /**
         * Generates a 2048-bit RSA key pair. NoSuchAlgorithmException is a checked exception, so
         * it is rethrown as an unchecked IllegalStateException.
         */
        fun generateRsaKey(): KeyPair {
            val keyPair: KeyPair
            try {
                val keyPairGenerator = KeyPairGenerator.getInstance("RSA")
                keyPairGenerator.initialize(KEY_SIZE)
                keyPair = keyPairGenerator.generateKeyPair()
            } catch (ex: NoSuchAlgorithmException) {
                throw IllegalStateException(ex)
            }
            return keyPair
        }
    }
}
