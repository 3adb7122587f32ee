@file:JvmName("IdpConfigurationServiceKt")

package de.braretix.authorization.sso

/**
 * Spring Security expands these placeholders per request; {registrationId} is the configuration
 * ID.
 */
const val REDIRECT_URI_TEMPLATE = "{baseScheme}://{baseHost}{basePort}/auth/login/oauth2/code/{registrationId}"
