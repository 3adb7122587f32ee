/*
 * Holds one profile activity event; Jackson requires profileId to be present in the incoming JSON.
 */
package de.braretix.authorization.stats

import com.fasterxml.jackson.annotation.JsonProperty
import de.braretix.authorization.id.ProfileId
import java.time.Instant

data class UserActivity(
    @JsonProperty(required = true)
    val profileId: ProfileId,
    val timestamp: Instant,
    val userActivityType: UserActivityType
)
