package de.braretix.authorization.util

/**
 * The result is always 40 characters, so it never shows the secret's length. For example, "abc"
 * becomes "abc" followed by 37 asterisks.
 */
private const val VISIBLE_SECRET_CHARS = 6
private const val MASK_CHARS = 34

/**
 * Return the string with only the first few characters of the secret visible.
 */
fun String.maskSecret() =
  take(VISIBLE_SECRET_CHARS).padEnd(VISIBLE_SECRET_CHARS, '*') + "*".repeat(MASK_CHARS)
