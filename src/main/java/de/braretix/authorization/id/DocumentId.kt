/*
 * Wraps a UUID as a document id whose text form is the DOCUMENT type name, a comma, then the UUID.
 * Jackson parses through fromString and writes through toTypedString, so the text form
 * round-trips.
 */
package de.braretix.authorization.id

import com.fasterxml.jackson.annotation.JsonCreator
import java.util.UUID
import kotlin.ConsistentCopyVisibility

@ConsistentCopyVisibility
data class DocumentId private constructor(
  override val value: UUID
) : ItemId {

  companion object : IdCompanion<DocumentId, UUID> {
    override val type = ItemId.Type.DOCUMENT
    override val jsonKey: String = "documentId"

    override fun random() = DocumentId(UUID.randomUUID())

    /**
     * Both checks must pass: 'TENANT,<uuid>' fails on the prefix, and 'DOCUMENT,abc' fails on the
     * UUID.
     */
    override fun isValid(string: String): Boolean {
      val prefixCheck = super<IdCompanion>.isValid(string)
      val uuidValid = getValueWithoutPrefix(string).isValidUuid()
      return prefixCheck && uuidValid
    }

    @JvmStatic
    @JsonCreator
    override fun fromString(string: String): DocumentId {
      return if (isValid(string))
        DocumentId(UUID.fromString(getValueWithoutPrefix(string)))
      else
        throw IdParseException(string, type)
    }

    fun fromStringValue(value: String): DocumentId = fromString(prefix + value)
    fun fromValue(value: UUID): DocumentId = fromString(prefix + value.toString())
  }

  override fun toTypedString(): String = prefix + value.toString()

  override fun toString(): String = toTypedString()
}
