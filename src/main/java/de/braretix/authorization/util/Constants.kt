/*
 * Named integer length limits, from 9 up to 4000, shared across the package.
 */
package de.braretix.authorization.util

const val MAX_LENGTH_9 = 9
const val MAX_LENGTH_64 = 64
const val MAX_LENGTH_255 = 255
const val MAX_LENGTH_1024 = 1024
const val MAX_LENGTH_4000 = 4000
