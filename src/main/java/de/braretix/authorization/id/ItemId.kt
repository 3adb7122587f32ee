/*
 * Common interface for typed ids, which Jackson writes as their typed string. The companion picks
 * the parser from the text before the first comma and maps each id to its JSON key.
 */
package de.braretix.authorization.id

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

sealed interface ItemId {
  val value: Any

  @JsonValue
  fun toTypedString(): String

  enum class Type {
    PROFILE,
    TENANT,
    DOCUMENT,
    PLATFORM
  }

  companion object {
    const val SEPARATOR = ","

    @JsonCreator
    fun fromString(string: String): ItemId = when (Type.valueOf(string.trim().substringBefore(SEPARATOR))) {
      Type.PROFILE -> ProfileId.fromString(string)
      Type.TENANT -> TenantId.fromString(string)
      Type.DOCUMENT -> DocumentId.fromString(string)
      Type.PLATFORM -> PlatformId.fromString(string)
    }
    fun getJsonKey(itemId: ItemId): String =
      when (itemId) {
        is ProfileId -> ProfileId.jsonKey
        is TenantId -> TenantId.jsonKey
        is DocumentId -> DocumentId.jsonKey
        is PlatformId -> PlatformId.jsonKey
      }
  }
}
