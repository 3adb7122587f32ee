/*
 * Pairs a registration id with a client name.
 */
package de.braretix.authorization.controller

data class IdpsRequestData(
    val registrationId: String,
    val clientName: String,
)
