package de.braretix.authorization.logindesign

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

/**
 * A value class that validates and normalizes hex color strings.
 * Accepts hex colors with 3 (#rgb), 6 (#rrggbb), or 8 (#rrggbbaa) digits.
 * 3-digit format (#rgb) is automatically converted to 6-digit format (#rrggbb).
 */
@JvmInline
value class HexColor private constructor(
    private val value: String,
) {
    /**
     * Serialized to JSON as the normalized string, so "#abc" is written out as "#aabbcc".
     */
    @JsonValue
    override fun toString(): String = value

    companion object {
        // Hex color pattern: # followed by 3, 6 or 8 hex digits
        private val HEX_COLOR_PATTERN = Regex("^#([0-9A-Fa-f]{3}|[0-9A-Fa-f]{6}|[0-9A-Fa-f]{8})$")

        // Length of the short form "#rgb"
        private const val SHORT_FORM_LENGTH = 4

        private fun isValidHexColor(color: String): Boolean = color.matches(HEX_COLOR_PATTERN)

        /**
         * Expects an already validated string, so length 4 can only mean "#rgb". Letter case is
         * kept, e.g. "#AbC" becomes "#AAbbCC".
         */
        private fun normalize(color: String): String =
            if (color.length == SHORT_FORM_LENGTH) {
                // 3-digit format: #rgb -> #rrggbb
                val r = color[1]
                val g = color[2]
                val b = color[3]
                "#$r$r$g$g$b$b"
            } else {
                // 6-digit or 8-digit format: already in target format
                color
            }

        /**
         * JSON input passes the same check, so invalid colors are rejected during deserialization
         * too.
         */
        @JsonCreator
        @JvmStatic
        operator fun invoke(color: String): HexColor {
            require(isValidHexColor(color)) {
                "Invalid hex color format: $color. Expected #rgb, #RRGGBB or #RRGGBBAA"
            }
            return HexColor(normalize(color))
        }
    }
}
