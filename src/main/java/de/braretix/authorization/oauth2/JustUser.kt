/*
 * Represents a signed-in user as a Spring Security UserDetails that Jackson can write to and
 * rebuild from JSON. The UserDetails methods just return the constructor values, while Jackson
 * reads the backing fields and recreates instances through the annotated constructor.
 */
package de.braretix.authorization.oauth2

import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonTypeInfo
import de.braretix.authorization.id.ProfileId
import de.braretix.authorization.id.TenantId
import org.springframework.security.core.GrantedAuthority
import org.springframework.security.core.userdetails.UserDetails
import java.time.Instant

/**
 * Stores the fully qualified class name in a JSON property, so reading into a broader declared
 * type such as UserDetails still yields a JustUser.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY)
@JsonAutoDetect(
    getterVisibility = JsonAutoDetect.Visibility.NONE,
    isGetterVisibility = JsonAutoDetect.Visibility.NONE,
    fieldVisibility = JsonAutoDetect.Visibility.ANY
)
/**
 * As a data class, equality and hashCode cover every constructor value, password and account flags
 * included.
 */
data class JustUser
@JsonCreator constructor(
    @param:JsonProperty(required = true)
    @field:JsonProperty(required = true)
    val profileId: ProfileId,
    @param:JsonProperty(required = true)
    @field:JsonProperty(required = true)
    val tenantId: TenantId?,
    private val username: String,
    private val password: String?,
    private val authorities: List<GrantedAuthority>,
    private val accountNonExpired: Boolean,
    private val accountNonLocked: Boolean,
    private val credentialsNonExpired: Boolean,
    private val enabled: Boolean,
    @param:JsonProperty(required = false)
    @field:JsonProperty(required = false)
    val fullName: String? = null,
    @param:JsonProperty(required = false)
    @field:JsonProperty(required = false)
    val givenName: String? = null,
    @param:JsonProperty(required = false)
    @field:JsonProperty(required = false)
    val familyName: String? = null,
    @param:JsonProperty(required = false)
    @field:JsonProperty(required = false)
    val picture: String? = null,
    @param:JsonProperty(required = false)
    @field:JsonProperty(required = false)
    val email: String? = null,
    @param:JsonProperty(required = false)
    @field:JsonProperty(required = false)
    val birthdate: String? = null,
    @param:JsonProperty(required = false)
    @field:JsonProperty(required = false)
    val locale: String? = null,
    @param:JsonProperty(required = false)
    @field:JsonProperty(required = false)
    val updatedAt: Instant? = null
) : UserDetails {
    override fun getAuthorities(): List<GrantedAuthority> = authorities

    override fun getPassword(): String? = password

    override fun getUsername(): String = username

    override fun isAccountNonExpired(): Boolean = accountNonExpired

    override fun isAccountNonLocked(): Boolean = accountNonLocked

    override fun isCredentialsNonExpired(): Boolean = credentialsNonExpired

    override fun isEnabled(): Boolean = enabled
}
