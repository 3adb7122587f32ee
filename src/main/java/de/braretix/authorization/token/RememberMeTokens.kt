/*
 * Defines the Exposed table for remember-me login tokens, keyed by series, storing the username,
 * token value and last-used timestamp per series.
 */
package de.braretix.authorization.token

import de.braretix.authorization.util.MAX_LENGTH_255
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.javatime.timestamp

object RememberMeTokens : Table("remember_me_token") {
    val series = varchar("series", MAX_LENGTH_255)
    val username = varchar("username", MAX_LENGTH_255)
    val tokenValue = varchar("token", MAX_LENGTH_255)
    val lastUsed = timestamp("last_used")
    override val primaryKey = PrimaryKey(series)
}
