/*
 * Reads and writes per-profile failed-login counters in the account_failed_login table through
 * Exposed, mapping rows to AccountFailedLogin in both directions. Profile ids are stored in their
 * string form and parsed back with ProfileId.fromString. Each method runs in a Spring transaction
 * because the class carries @Transactional.
 */
package de.braretix.authorization.trusteddevice

import de.braretix.authorization.id.ProfileId
import de.braretix.authorization.util.MAX_LENGTH_255
import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.dao.id.java.UUIDTable
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.javatime.timestamp
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.upsertReturning
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional

@Repository
@Transactional
class AccountFailedLoginRepository {

  /**
   * Yields null when no row has this profile id.
   */
  fun getByProfileId(id: ProfileId): AccountFailedLogin? =
    AccountFailedLogins
      .selectAll()
      .where(AccountFailedLogins.profileId eq id.toString())
      .singleOrNull()?.let {
        AccountFailedLogin(
          ProfileId.fromString(it[AccountFailedLogins.profileId]),
          it[AccountFailedLogins.failedCount],
          it[AccountFailedLogins.countedSince],
        )
      }

  fun upsertAndReturn(failedLoginCount: AccountFailedLogin): AccountFailedLogin =
    AccountFailedLogins
      .upsertReturning(AccountFailedLogins.profileId) {
        it[AccountFailedLogins.profileId] = failedLoginCount.profileId.toString()
        it[AccountFailedLogins.failedCount] = failedLoginCount.failCount
        it[AccountFailedLogins.countedSince] = failedLoginCount.countedSince
      }.single().let {
        AccountFailedLogin(
          ProfileId.fromString(it[AccountFailedLogins.profileId]),
          it[AccountFailedLogins.failedCount],
          it[AccountFailedLogins.countedSince],
        )
      }

  /**
   * UUIDTable adds a UUID primary key column, so profileId is an ordinary text column rather than
   * the row id.
   */
  object AccountFailedLogins : UUIDTable("account_failed_login") {
    val profileId: Column<String> = varchar("profile_id", MAX_LENGTH_255)
    val failedCount = integer("failed_count")
    val countedSince = timestamp("counted_since")
  }
}
