/*
 * Reports whether a string parses as a Long or a UUID by trying the parse and catching its
 * failure.
 */
package de.braretix.authorization.id

import java.util.UUID

internal fun String.isValidLong(): Boolean {
  return try {
    toLong()
    true
  } catch (e: java.lang.NumberFormatException) {
    false
  }
}

internal fun String.isValidUuid(): Boolean {
  return try {
    UUID.fromString(this)
    true
  } catch (e: IllegalArgumentException) {
    false
  }
}
