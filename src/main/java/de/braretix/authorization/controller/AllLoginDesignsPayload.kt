package de.braretix.authorization.controller

/**
 * All relevant login design configurations.
 *
 * @property tenant the tenant-specific design, or `null`
 * @property platform the platform-level design, or `null`
 * @property product the product-level (default) design, always present
 */
data class AllLoginDesignsPayload(
    val tenant: LoginDesignPayload?,
    val platform: LoginDesignPayload?,
    val product: LoginDesignPayload,
)
