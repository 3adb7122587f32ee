/*
 * Holds a bare UUID with no type prefix, so toString and fromString use plain UUID text. Invalid
 * text raises IdParseException, while fromValue wraps a UUID unchecked.
 */
package de.braretix.authorization.id

import com.fasterxml.jackson.annotation.JsonCreator
import java.util.UUID
import kotlin.ConsistentCopyVisibility

/**
 * Identifies a single login of a user.
 */
@ConsistentCopyVisibility
data class LoginId private constructor(val value: UUID) {

  companion object {
    fun random(): LoginId = LoginId(UUID.randomUUID())

    @JvmStatic
    @JsonCreator
    fun fromString(value: String): LoginId =
      if (value.isValidUuid()) {
        LoginId(UUID.fromString(value))
      } else {
        throw IdParseException("Invalid UUID string for SessionId: '$value'")
      }

    fun fromValue(value: UUID): LoginId = LoginId(value)
  }

  override fun toString(): String = value.toString()

}
