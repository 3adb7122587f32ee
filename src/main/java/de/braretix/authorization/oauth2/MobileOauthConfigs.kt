package de.braretix.authorization.oauth2

/**
 * The length of the mobile client refresh token key in bytes.
 */
const val MOBILE_REFRESH_TOKEN_KEY_LENGTH = 96
