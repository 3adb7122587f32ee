package de.braretix.authorization.oauth2.client

/**
 * Public top-level constants; changing a value changes it for every referencing file.
 */
const val PROFILE_ID = "profileId"
const val TENANT_ID = "tenantId"
