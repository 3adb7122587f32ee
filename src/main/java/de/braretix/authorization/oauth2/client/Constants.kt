/*
 * Shared length limits of 255, 1024 and 4000, plus two name strings.
 */
package de.braretix.authorization.oauth2.client

const val MAX_LENGTH_255: Int = 255

const val MAX_LENGTH_1024: Int = 1024

const val MAX_LENGTH_4000: Int = 4000

const val PROFILE_ID = "profileId"
const val TENANT_ID = "tenantId"
