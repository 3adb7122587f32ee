package de.braretix.authorization.config

import de.braretix.authorization.oauth2.JustUserAuthenticationToken
import de.braretix.authorization.token.LOGIN_ID
import de.braretix.jwtfilter.JwtAuthenticationToken
import org.springframework.security.core.Authentication

/** Login id of the given [authentication]; `null` for other authentication types or a missing claim. */
fun currentLoginId(authentication: Authentication?): String? =
    when (authentication) {
        is JustUserAuthenticationToken -> authentication.loginId
        is JwtAuthenticationToken -> authentication.customJwtClaims[LOGIN_ID]?.toString()
        else -> null
    }
