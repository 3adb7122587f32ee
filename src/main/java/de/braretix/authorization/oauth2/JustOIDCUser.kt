/*
 * Wraps an OidcUser from Spring's OIDC login and forwards every OidcUser method to it. It adds the
 * matching JustUser and the client registration for later use. Data-class equality compares the
 * delegate and both added fields.
 */
package de.braretix.authorization.oauth2

import org.springframework.security.core.GrantedAuthority
import org.springframework.security.oauth2.client.registration.ClientRegistration
import org.springframework.security.oauth2.core.oidc.OidcIdToken
import org.springframework.security.oauth2.core.oidc.OidcUserInfo
import org.springframework.security.oauth2.core.oidc.user.OidcUser

/**
 * just wraps a [OidcUser] in some basics.
 */
public data class JustOIDCUser(
    private val delegate: OidcUser,
    val justUser: JustUser,
    val clientRegistration: ClientRegistration
) : OidcUser {
    override fun getClaims(): Map<String, Any> = delegate.claims

    /**
     * Unlike the ID token, user info may be null and is passed through as is.
     */
    override fun getUserInfo(): OidcUserInfo? = delegate.userInfo

    /**
     * requireNotNull throws IllegalArgumentException when the delegate has no ID token, so callers
     * always get a non-null value.
     */
    override fun getIdToken(): OidcIdToken = requireNotNull(delegate.idToken)

    override fun getAttributes(): Map<String, Any> = delegate.attributes

    override fun getAuthorities(): Collection<GrantedAuthority> = delegate.authorities

    override fun getName(): String = delegate.name
}
