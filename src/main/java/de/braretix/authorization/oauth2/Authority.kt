/*
 * Holds one authority string for Spring Security; Jackson builds it from that single value through
 * the annotated constructor, and data-class equality compares only that string.
 */
package de.braretix.authorization.oauth2

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonInclude

import org.springframework.security.core.GrantedAuthority

/**
 * a simple and straight-forward implementation of Spring interface.
 */
@JsonInclude
public data class Authority @JsonCreator constructor(
    private val authority: String
) : GrantedAuthority {
    override fun getAuthority(): String = authority
}
