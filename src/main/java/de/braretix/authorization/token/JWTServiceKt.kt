@file:JvmName("JWTServiceKt")

package de.braretix.authorization.token

/**
 * These claim names are part of the token format, so anything reading the JWT depends on them.
 */
const val LOGIN_ID = "login_id"
const val SHOWROOM_CLAIM = "showroom"
