/*
 * Maps the generated protobuf client target onto a local enum of the two supported targets; any
 * other protobuf value, such as an unrecognized one, throws IllegalArgumentException.
 */
package de.braretix.authorization.idpconfiguration

import de.braretix.generated.proto.ClientRegistration

enum class ClientTarget {
    DESKTOP,
    MOBILE_SOCIAL;

    companion object {
        fun from(target: ClientRegistration.Target): ClientTarget =
            when (target) {
                ClientRegistration.Target.MOBILE_SOCIAL -> MOBILE_SOCIAL
                ClientRegistration.Target.DESKTOP -> DESKTOP
                else -> throw IllegalArgumentException("Got unrecognized client target $target")
            }
    }
}
