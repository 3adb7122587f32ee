/*
 * Counts failed logins per profile inside a fixed observation window persisted by
 * AccountFailedLoginRepository. countFailedLoginAttempt reads the stored counter and then either
 * starts a fresh one or increments the existing one. Every path writes through upsertAndReturn, so
 * the caller gets the persisted record. The window start is only set when a counter is created or
 * reset, so the window runs from the first counted failure and is not extended by later ones.
 */
package de.braretix.authorization.trusteddevice

import de.braretix.authorization.id.ProfileId
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service

@Service
class AccountFailedLoginService(
  @Value("\${just.security.failedLogin.observationMinutes:10}")
  val observationDurationMinutes: Int,
  private val accountFailedLoginRepository: AccountFailedLoginRepository,
) {

  /**
   * Records one failed login and returns the stored count, which starts at 1 for a new profile or
   * an expired window. Synchronized so concurrent failures don't read the same count and lose one.
   */
  @Synchronized
  fun countFailedLoginAttempt(profileId: ProfileId): AccountFailedLogin {
    val existingFailedLogin = accountFailedLoginRepository.getByProfileId(profileId)

    return if (existingFailedLogin == null) {
      createNewAttemptCount(profileId)
    } else {
      updateExistingAttemptCount(existingFailedLogin)
    }
  }

  private fun updateExistingAttemptCount(existingAttemptCount: AccountFailedLogin): AccountFailedLogin =
    if (hasPreviousObservationPeriodEnded(existingAttemptCount.countedSince)) {
      createNewAttemptCount(existingAttemptCount.profileId)
    } else {
      updateAttemptCount(existingAttemptCount)
    }

  private fun updateAttemptCount(existingAttemptCount: AccountFailedLogin): AccountFailedLogin =
    accountFailedLoginRepository.upsertAndReturn(
      AccountFailedLogin(
        existingAttemptCount.profileId,
        existingAttemptCount.failCount + 1,
        existingAttemptCount.countedSince,
      ),
    )

  /**
   * Starts at a count of 1 with the window opening now, and the upsert overwrites any expired row
   * for the profile.
   */
  private fun createNewAttemptCount(profileId: ProfileId) =
    accountFailedLoginRepository.upsertAndReturn(AccountFailedLogin(profileId, 1, Instant.now()))

  /**
   * until with ChronoUnit.MINUTES counts whole minutes only, and the comparison is strict. With 10
   * minutes, a counter started 10 min 59 s ago gives 10 and stays open, while one started 11
   * minutes ago gives 11 and resets.
   */
  private fun hasPreviousObservationPeriodEnded(countedSince: Instant) =
    countedSince.until(Instant.now(), ChronoUnit.MINUTES) > observationDurationMinutes
}
