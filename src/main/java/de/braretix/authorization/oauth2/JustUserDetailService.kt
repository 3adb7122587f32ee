/*
 * Looks up application users from an internal HTTP service under toroInternalUrl and turns them
 * into JustUser objects for Spring Security, serving plain username lookups, OIDC login, lookups
 * by profile id and the current user. For OIDC login, the inherited loadUser first fetches
 * provider user info through the service installed in init, then uses that user's name and the
 * registration's tenant to fetch the internal user, and wraps both in a JustOIDCUser. Every found
 * user passes through mapToroUserToJustUser, so account status checks run before any JustUser is
 * returned.
 */
package de.braretix.authorization.oauth2

import de.braretix.authorization.id.ProfileId
import de.braretix.authorization.id.TenantId
import de.braretix.authorization.sso.tenantId
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.beans.factory.annotation.Value
import org.springframework.core.convert.converter.Converter
import org.springframework.http.HttpStatusCode
import org.springframework.http.MediaType
import org.springframework.security.authentication.AccountStatusUserDetailsChecker
import org.springframework.security.authentication.InternalAuthenticationServiceException
import org.springframework.security.core.userdetails.UserDetailsService
import org.springframework.security.core.userdetails.UsernameNotFoundException
import org.springframework.security.oauth2.client.oidc.userinfo.OidcUserRequest
import org.springframework.security.oauth2.client.oidc.userinfo.OidcUserService
import org.springframework.security.oauth2.client.userinfo.DefaultOAuth2UserService
import org.springframework.security.oauth2.core.OAuth2AuthenticationException
import org.springframework.security.oauth2.core.OAuth2Error
import org.springframework.security.oauth2.core.oidc.user.OidcUser
import org.springframework.stereotype.Service
import org.springframework.web.client.RestClient
import org.springframework.web.client.RestClientException
import org.springframework.web.client.body

@Service
class JustUserDetailService(
    @Value("\${just.toro.internal}") val toroInternalUrl: String,
    @Qualifier("internalRestClient") private val internalRestClient: RestClient,
    restClientBuilder: RestClient.Builder,
) : OidcUserService(), UserDetailsService {

    /**
     * AccountStatusUserDetailsChecker throws an AccountStatusException subtype when the user is
     * locked, disabled, expired or has expired credentials, so it needs JustToroUser to be a
     * UserDetails.
     */
    val userDetailsChecker = AccountStatusUserDetailsChecker()

    companion object {
        val LOG: Logger = LoggerFactory.getLogger(JustUserDetailService::class.java)
    }

    /**
     * Built from the injected builder and used by every lookup except
     * loadUserCurrentlyAuthenticated, which uses internalRestClient.
     */
    val mtlsRestClient: RestClient = restClientBuilder.build()

    override fun loadUserByUsername(username: String): JustUser {
        // Rejects blank usernames before any HTTP request is made.
        if (username.isEmpty() || username.isBlank()) {
            throw UsernameNotFoundException("Username cannot be blank")
        }
        val toroUser = try {
            mtlsRestClient.get().uri("$toroInternalUrl/auth/user/{username}", username)
                .accept(MediaType.APPLICATION_JSON)
                .retrieve()
                .onStatus(HttpStatusCode::is4xxClientError) { _, resp ->
                    LOG.error("${resp.statusCode} error when loading user $username from toro")
                    // UsernameNotFoundException is not a RestClientException, so it passes the
                    // catch below unchanged; any 4xx therefore means not found, while 5xx and I/O
                    // errors surface as RestClientException and are wrapped as internal errors.
                    throw UsernameNotFoundException("error when loading user $username from toro")
                }
                .body<JustToroUser>()
        } catch (ex: RestClientException) {
            LOG.error("Unexpected error when loading user $username from toro")
            throw InternalAuthenticationServiceException(
                "Unexpected error when loading user $username from toro", ex
            )
        }

        // body returns null when the response has no content, which is treated as an unknown user.
        if (toroUser == null) {
            LOG.error("No Acme Portal user found with username $username")
            throw UsernameNotFoundException("No Acme Portal user found with username $username")
        }
        return mapToroUserToJustUser(toroUser)
    }

    /**
     * Called from the OIDC path, so every failure is an OAuth2AuthenticationException whose error
     * code is USER_NOT_FOUND for 4xx or empty responses and INTERNAL_ERROR for other client
     * failures; unlike loadUserByUsername it does not reject blank usernames up front.
     */
    fun loadUserByUsernameAndTenant(username: String, tenantId: TenantId): JustUser {
        val toroUser = try {
            mtlsRestClient.get().uri("$toroInternalUrl/auth/user/{tenantId}/{username}", tenantId, username)
                .accept(MediaType.APPLICATION_JSON)
                .retrieve()
                .onStatus(HttpStatusCode::is4xxClientError) { _, resp ->
                    LOG.error("${resp.statusCode} error when loading user $username for tenant $tenantId from toro")
                    // Thrown inside the status handler, so it is not caught as a
                    // RestClientException and keeps its USER_NOT_FOUND code.
                    throw OAuth2AuthenticationException(OAuth2Error("USER_NOT_FOUND"), "USER_NOT_FOUND")
                }
                .body<JustToroUser>()
        } catch (ex: RestClientException) {
            LOG.error("Unexpected error when loading user $username from toro for tenantId $tenantId", ex)
            throw OAuth2AuthenticationException(OAuth2Error("INTERNAL_ERROR"), "INTERNAL_ERROR")
        }

        if (toroUser == null) {
            LOG.error("No Acme Portal user found with username $username for tenant $tenantId")
            throw OAuth2AuthenticationException(OAuth2Error("USER_NOT_FOUND"), "USER_NOT_FOUND")
        }
        return mapToroUserToJustUser(toroUser)
    }

    /**
     * Replaces the user-info service used by super.loadUser with one whose converter fails login
     * with USER_NAME_ATTRIBUTE_NOT_FOUND when the attribute named by the registration's
     * userNameAttributeName is absent or null, and otherwise passes the attributes through
     * unchanged.
     */
    init {
        this.setOauth2UserService(DefaultOAuth2UserService().apply {
            setAttributesConverter { request ->
                Converter { attributes ->
                    val userNameAttribute =
                        request.clientRegistration.providerDetails.userInfoEndpoint.userNameAttributeName

                    if (attributes[userNameAttribute] == null) {
                        throw OAuth2AuthenticationException(
                            OAuth2Error("USER_NAME_ATTRIBUTE_NOT_FOUND"),
                            "Missing username attribute '$userNameAttribute' in OIDC user info response for client registration ${request.clientRegistration.clientName}"
                        );
                    }
                    attributes
                }
            }
        })
    }

    override fun loadUser(userRequest: OidcUserRequest): OidcUser {
        // The user-name attribute is checked here by the converter from init, so the name used
        // below comes from the provider's user info.
        val oidcUser = super.loadUser(userRequest)
        val name = oidcUser.name
        // tenantId() reads the tenant from the client registration, so the same username can
        // resolve to different internal users per registration.
        val justUser = loadUserByUsernameAndTenant(name, userRequest.clientRegistration.tenantId());
        return JustOIDCUser(oidcUser, justUser, userRequest.clientRegistration)
    }

    /**
     * No status handler or catch, so HTTP errors reach the caller as RestClientException rather
     * than UsernameNotFoundException.
     */
    fun loadUserById(profileId: ProfileId): JustUser {
        val toroUser = mtlsRestClient.get().uri("$toroInternalUrl/auth/user/id/{profileId}", profileId.toTypedString())
            .accept(MediaType.APPLICATION_JSON)
            .retrieve()
            .body<JustToroUser>()
        if (toroUser == null) {
            throw UsernameNotFoundException("No Acme Portal user found")
        }
        return mapToroUserToJustUser(toroUser)
    }

    @Throws(UsernameNotFoundException::class)
    fun loadUserCurrentlyAuthenticated(): JustUser {

        // The URL carries no user identifier and the request goes through internalRestClient.
        val toroUser = internalRestClient.get().uri("$toroInternalUrl/auth/user")
            .accept(MediaType.APPLICATION_JSON)
            .retrieve()
            .body<JustToroUser>()
        if (toroUser == null) {
            throw UsernameNotFoundException("No Acme Portal user found")
        }
        return mapToroUserToJustUser(toroUser)
    }

    private fun mapToroUserToJustUser(toroUser: JustToroUser): JustUser {
        // Runs the status checks before conversion, so a locked or disabled account throws instead
        // of being returned.
        userDetailsChecker.check(toroUser)
        return toroUser.toJustUser()

    }
}
