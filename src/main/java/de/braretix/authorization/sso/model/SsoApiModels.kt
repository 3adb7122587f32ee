/*
 * Defines the path suffixes that the default login URLs append to an origin.
 */
package de.braretix.authorization.sso.model

internal const val DESKTOP_LOGIN_PATH = "/login"

internal const val MOBILE_LOGIN_PATH = "/just"
