/*
 * Holds a Spring Security user principal that Jackson builds from JSON, with a required profile
 * id, an optional tenant id and optional profile fields read from snake_case keys such as
 * full_name and updated_at. The account flags and username are returned unchanged by the
 * UserDetails getters. The extension below copies each value into a JustUser.
 */
package de.braretix.authorization.oauth2

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import de.braretix.authorization.id.ProfileId
import de.braretix.authorization.id.TenantId
import java.time.Instant
import org.springframework.security.core.GrantedAuthority
import org.springframework.security.core.userdetails.UserDetails

/**
 * JUST user
 */
data class JustToroUser @JsonCreator constructor(
   @JsonProperty(required = true) val profileId: ProfileId,
   @JsonProperty(required = false) val tenantId: TenantId?,
   private val username: String,
   private val accountNonExpired: Boolean,
   private val accountNonLocked: Boolean,
   private val credentialsNonExpired: Boolean,
   private val enabled: Boolean,
   @JsonProperty(value = "full_name", required = false) val fullName: String? = null,
   @JsonProperty(value = "given_name", required = false) val givenName: String? = null,
   @JsonProperty(value = "family_name", required = false) val familyName: String? = null,
   @JsonProperty(required = false) val picture: String? = null,
   @JsonProperty(required = false) val email: String? = null,
   @JsonProperty(required = false) val birthdate: String? = null,
   @JsonProperty(required = false) val locale: String? = null,
   @JsonProperty(value = "updated_at", required = false) val updatedAt: Instant? = null
) : UserDetails {

   /**
    * Every instance reports no authorities, so role or authority checks on this principal find
    * nothing, and toJustUser passes this empty list on.
    */
   override fun getAuthorities(): List<GrantedAuthority> = emptyList()

   /**
    * No password is stored, so this always returns null.
    */
   override fun getPassword(): String? = null

   override fun getUsername(): String = username

   override fun isAccountNonExpired(): Boolean = accountNonExpired

   override fun isAccountNonLocked(): Boolean = accountNonLocked

   override fun isCredentialsNonExpired(): Boolean = credentialsNonExpired

   override fun isEnabled(): Boolean = enabled
}

/**
 * Reads the private username and flags through their UserDetails getters, because an extension
 * function cannot reach private constructor properties.
 */
fun JustToroUser.toJustUser() = JustUser(
   profileId = profileId,
   tenantId = tenantId,
   username = getUsername(),
   password = null,
   authorities = getAuthorities(),
   accountNonExpired = isAccountNonExpired(),
   accountNonLocked = isAccountNonLocked(),
   credentialsNonExpired = isCredentialsNonExpired(),
   enabled = isEnabled(),
   fullName = fullName,
   givenName = givenName,
   familyName = familyName,
   picture = picture,
   email = email,
   birthdate = birthdate,
   locale = locale,
   updatedAt = updatedAt
)
