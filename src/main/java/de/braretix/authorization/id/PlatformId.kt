/*
 * Wraps a Long in a prefixed platform id that can only be built through the companion. fromString
 * validates and parses the text, and Jackson also uses it through @JsonCreator. fromValue feeds
 * its prefixed text back through fromString, and toString prints that same prefix-plus-number
 * form.
 */
package de.braretix.authorization.id

import com.fasterxml.jackson.annotation.JsonCreator

/**
 * Makes the generated copy() private like the constructor, so copy cannot produce an id that
 * bypassed fromString's check.
 */
@ConsistentCopyVisibility
data class PlatformId private constructor(
    override val value: Long,
) : ItemId {
    override fun toTypedString() = prefix + value

    override fun toString() = toTypedString()

    companion object : IdCompanion<PlatformId, Long> {
        override fun random(): Nothing =
            throw UnsupportedOperationException("Not supported for Ids with value of type Long")

        override val type: ItemId.Type = ItemId.Type.PLATFORM

        override val jsonKey: String = "platformId"

        // A string passes only if the inherited check holds and the part after the prefix parses
        // as a Long.
        override fun isValid(string: String): Boolean =
            super.isValid(string) && getValueWithoutPrefix(string).isValidLong()

        @JsonCreator
        @JvmStatic
        override fun fromString(string: String): PlatformId {
            if (isValid(string)) {
                return PlatformId(getValueWithoutPrefix(string).toLong())
            }
            throw IdParseException(string, type)
        }

        fun fromValue(value: Long) = fromString(prefix + value)
    }
}
