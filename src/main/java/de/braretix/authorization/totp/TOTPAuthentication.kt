/*
 * Wraps an earlier Authentication whose principal is a JustUser and adds a second-factor stage.
 * That stage holds the TOTP code as credentials, a remember flag and its own authenticated flag.
 * Principal, authorities, details and name are all read from the wrapped object. The Jackson
 * annotations serialize it by fields and record its class name, so it can be restored as this
 * type.
 */
package de.braretix.authorization.totp

import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonTypeInfo
import de.braretix.authorization.oauth2.JustUser
import org.springframework.security.core.Authentication
import org.springframework.security.core.CredentialsContainer
import org.springframework.security.core.GrantedAuthority

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY)
@JsonAutoDetect(
    getterVisibility = JsonAutoDetect.Visibility.NONE,
    isGetterVisibility = JsonAutoDetect.Visibility.NONE,
    fieldVisibility = JsonAutoDetect.Visibility.ANY
)
@JsonIgnoreProperties(ignoreUnknown = true)
class TOTPAuthentication(
    val initial: Authentication,
    val authenticated: Boolean = false,
    val remember: Boolean = false,
    var code: String? = null,
) : Authentication, CredentialsContainer {
    /**
     * Construction fails with IllegalArgumentException unless the principal is a JustUser, so the
     * cast in getPrincipal cannot fail.
     */
    init { require(initial.principal is JustUser) { "Principal must be of type JustUser" } }
    override fun isAuthenticated() = authenticated

    override fun getCredentials(): Any? = code

    /**
     * After this, getCredentials returns null.
     */
    override fun eraseCredentials() {
        code = null
    }

    override fun getPrincipal(): JustUser {
        return initial.principal as JustUser
    }

    override fun getAuthorities(): Collection<GrantedAuthority> {
        return initial.authorities
    }

    override fun getDetails(): Any? {
        return initial.details
    }

    /**
     * Writes through to the wrapped object, not to authenticated, so isAuthenticated still returns
     * the constructor value.
     */
    override fun setAuthenticated(isAuthenticated: Boolean) {
        initial.isAuthenticated = isAuthenticated
    }

    override fun getName() = initial.name

}
