/*
 * Field errors that validateAutoLogin gathers before rejecting input.
 */
package de.braretix.authorization.autologin

enum class AutologinValidationError {
    TITLE_EMPTY,
    PATH_INVALID,
    PATH_IN_USE,
    PROFILE_NOT_ELIGIBLE,
}
