package de.braretix.authorization.id

import java.util.UUID

/**
 * Blank input and values beyond Long range return false.
 */
internal fun isValidLong(string: String): Boolean {
  return try {
    string.toLong()
    true
  } catch (e: java.lang.NumberFormatException) {
    false
  }
}

internal fun isValidUuid(uuidString: String): Boolean {
  return try {
    UUID.fromString(uuidString)
    true
  } catch (e: IllegalArgumentException) {
    false
  }
}
