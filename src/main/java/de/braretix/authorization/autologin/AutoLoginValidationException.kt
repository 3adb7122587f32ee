/*
 * Carries autologin validation errors keyed by name, as an IllegalArgumentException.
 */
package de.braretix.authorization.autologin

data class AutoLoginValidationException(val errors: Map<String, AutologinValidationError>) :
    IllegalArgumentException("Autologin configuration is invalid")
