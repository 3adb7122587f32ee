/*
 * Looks up and stores per-profile lock expiry instants in the AccountLocks table, inside Spring
 * transactions declared on the class. Profile ids round-trip through their string form.
 */
package de.braretix.authorization.trusteddevice

import de.braretix.authorization.id.ProfileId
import java.time.Instant
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.upsert
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional

@Repository
@Transactional
class AccountLockRepository {
  fun findAccountLockByProfileId(id: ProfileId): AccountLock? =
    AccountLocks
      .selectAll()
      .where(AccountLocks.profileId eq id.toString())
      .singleOrNull()?.let {
        AccountLock(ProfileId.fromString(it[AccountLocks.profileId]), it[AccountLocks.lockedUntil])
      }

  /**
   * Upserts on profileId, so locking the same profile again replaces its lockedUntil instead of
   * adding a row.
   */
  fun insertOrUpdateAccountLock(id: ProfileId, lockedUntil: Instant) {
    AccountLocks
      .upsert(AccountLocks.profileId) {
        it[AccountLocks.profileId] = id.toString()
        it[AccountLocks.lockedUntil] = lockedUntil
      }
  }
}
