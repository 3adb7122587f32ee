/*
 * Wraps a UUID as a prefixed tenant id created only through the companion. Unlike the Long-based
 * ids, random() works by drawing a fresh UUID. Input is validated by fromString, which Jackson
 * also uses. fromStringValue and fromValue prepend the prefix to bare UUID text or a UUID and
 * reparse it.
 */
package de.braretix.authorization.id

import com.fasterxml.jackson.annotation.JsonCreator

import java.util.UUID

@ConsistentCopyVisibility
data class TenantId private constructor(
    override val value: UUID,
) : ItemId {
    override fun toTypedString() = prefix + value

    override fun toString() = toTypedString()

    companion object : IdCompanion<TenantId, UUID> {
        override fun random(): TenantId = TenantId(UUID.randomUUID())

        override val type: ItemId.Type = ItemId.Type.TENANT

        override val jsonKey: String = "tenantId"

        // Requires the part after the prefix to be a valid UUID on top of the inherited check.
        override fun isValid(string: String): Boolean =
            super.isValid(string) && getValueWithoutPrefix(string).isValidUuid()

        @JsonCreator
        @JvmStatic
        override fun fromString(string: String): TenantId {
            if (isValid(string)) {
                return TenantId(UUID.fromString(getValueWithoutPrefix(string)))
            }
            throw IdParseException(string, type)
        }

        // Takes the bare UUID text without its prefix, so the prefix is added before it is
        // validated.
        fun fromStringValue(value: String) = fromString(prefix + value)

        fun fromValue(value: UUID) = fromString(prefix + value)
    }
}
