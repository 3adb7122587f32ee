/*
 * Shared companion contract: the prefix is the type name plus a comma, and both validation and
 * value extraction ignore surrounding whitespace.
 */
package de.braretix.authorization.id

sealed interface IdCompanion<T : ItemId, V> {
  val type: ItemId.Type
  val jsonKey: String
  val prefix: String get() = type.name + ItemId.SEPARATOR
  fun random(): T
  fun isValid(string: String): Boolean = string.trim().startsWith(prefix)

  fun fromString(string: String): T

  fun getValueWithoutPrefix(string: String): String = string.trim().substringAfter(ItemId.SEPARATOR)
}
