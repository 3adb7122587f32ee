/*
 * Unchecked wrapper for signing and key-loading failures during JWT creation.
 */
package de.braretix.authorization.token

class JwtConfigurationException(e: Exception) : RuntimeException(e)
