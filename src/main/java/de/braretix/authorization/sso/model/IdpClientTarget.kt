/*
 * Two fixed client targets; adding a constant breaks exhaustive when-expressions over this enum.
 */
package de.braretix.authorization.sso.model

enum class IdpClientTarget {
  DESKTOP,
  MOBILE_SOCIAL,
}
