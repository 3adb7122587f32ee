/*
 * Bundles the tenant, platform and product login designs, and only product is non-nullable.
 */
package de.braretix.authorization.controller.internal

data class AllLoginDesignsPayload(
    val tenant: LoginDesignPayload?,
    val platform: LoginDesignPayload?,
    val product: LoginDesignPayload,
)
