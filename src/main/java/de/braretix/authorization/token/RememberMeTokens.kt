package de.braretix.authorization.token

import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.javatime.timestamp

object RememberMeTokens : Table("remember_me_token") {
    val series = varchar("series", 255)
    val username = varchar("username", 255)
    val tokenValue = varchar("token", 255)
    val lastUsed = timestamp("last_used")
    /**
     * One row per series, since series is the primary key.
     */
    override val primaryKey = PrimaryKey(series)
}
