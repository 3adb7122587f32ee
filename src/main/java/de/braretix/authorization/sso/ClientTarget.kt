package de.braretix.authorization.sso

/**
 * Kind of client an identity provider configuration applies to.
 */
enum class ClientTarget {
    /**
     * Constants are stored by name, so renaming one breaks reading saved rows.
     */
    DESKTOP,
    MOBILE_SOCIAL,
}
