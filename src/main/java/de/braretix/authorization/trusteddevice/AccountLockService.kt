/*
 * Locks a profile after too many failed logins and reports whether that lock is still active. The
 * two methods share state only through AccountLockRepository: one writes an expiry time and the
 * other reads it and compares it with the current time.
 */
package de.braretix.authorization.trusteddevice

import de.braretix.authorization.id.ProfileId
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service

@Service
class AccountLockService (
  private val accountLockRepository: AccountLockRepository,
  @Value("\${just.security.failedLogin.maxAttempts:5}") val maxFailedAttempts: Int,
  @Value("\${just.security.failedLogin.lockoutMinutes:60}") val lockoutMinutes: Long,
) {

  companion object {
    private val LOG = LoggerFactory.getLogger(AccountLockService::class.java)
  }

  fun lockAccountIfNecessary(failedLogin: AccountFailedLogin) {
    // The check is strictly greater, so with the default maximum of 5 a failCount of 5 does not
    // lock the account but 6 does.
    if (failedLogin.failCount > maxFailedAttempts) {
      val lockedUntil = Instant.now().plus(lockoutMinutes, ChronoUnit.MINUTES)
      accountLockRepository.insertOrUpdateAccountLock(failedLogin.profileId, lockedUntil)
      LOG.warn("{}'s account is locked for {} minutes.", failedLogin.profileId, lockoutMinutes)
    }
  }

  fun isAccountLocked(profileId: ProfileId): Boolean {
    val lock = accountLockRepository.findAccountLockByProfileId(profileId) ?: return false
    val now = Instant.now()
    // An expired lock row counts as unlocked. At exactly lockedUntil the account is already free,
    // because isBefore is strict.
    return now.isBefore(lock.lockedUntil)
  }

}
