/*
 * Lists the possible outcomes of checking a submitted TOTP code, each with a readable message.
 */
package de.braretix.authorization.totp

enum class TOTPCheckResult(val message: String) {
    OK("OK"),
    MISSING_CODE("No code provided"),
    WRONG_CODE("Wrong code provided"),
    NO_DEVICE_REGISTERED("No TOTP device registered"),
}
