/*
 * Holds one profile's failed-login count and the instant its counting window began.
 */
package de.braretix.authorization.trusteddevice

import de.braretix.authorization.id.ProfileId
import java.time.Instant

data class AccountFailedLogin(
  val profileId: ProfileId,
  val failCount: Int,
  val countedSince: Instant,
)
