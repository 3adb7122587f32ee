/*
 * Records that a profile stays locked until the given instant.
 */
package de.braretix.authorization.trusteddevice

import de.braretix.authorization.id.ProfileId
import java.time.Instant

data class AccountLock(
  val profileId: ProfileId,
  val lockedUntil: Instant,
)
