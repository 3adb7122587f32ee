/*
 * Request body used for both creating and updating an autologin config.
 */
package de.braretix.authorization.autologin

import de.braretix.authorization.id.ProfileId

data class AutologinConfigInput(
	val title: String,
	val profileId: ProfileId,
	val path: String,
)
