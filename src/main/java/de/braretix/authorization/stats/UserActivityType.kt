/*
 * Kinds of activity event; each selects which last-access column the service updates.
 */
package de.braretix.authorization.stats

enum class UserActivityType {
    ACCESS_MOBILE,
    ACCESS_DESKTOP
}
