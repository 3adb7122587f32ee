/*
 * Adds the configured application version to the actuator info output.
 */
package de.braretix.authorization.controller.internal

import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.actuate.info.Info
import org.springframework.boot.actuate.info.InfoContributor
import org.springframework.stereotype.Component

/**
 * See [InfoEndpoint][org.springframework.boot.actuate.info.InfoEndpoint] for details when and how the
 * [InfoContributor]s are called.
 */
@Component
class VersionContributor(
    @Value("\${just.auth.version}") private val version: String,
) : InfoContributor {

    /**
     * Puts the value of the just.auth.version property under the key VERSION each time info is
     * gathered.
     */
    override fun contribute(builder: Info.Builder) {
        builder.withDetail("VERSION", version).build()
    }
}
