/*
 * Defines the account_lock table: a UUIDTable primary key, the profile id as text, and the lock
 * expiry timestamp.
 */
package de.braretix.authorization.trusteddevice

import de.braretix.authorization.util.MAX_LENGTH_255
import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.dao.id.java.UUIDTable
import org.jetbrains.exposed.v1.javatime.timestamp

object AccountLocks : UUIDTable("account_lock") {
  val profileId: Column<String> = varchar("profile_id", MAX_LENGTH_255)
  val lockedUntil = timestamp("locked_until")
}
