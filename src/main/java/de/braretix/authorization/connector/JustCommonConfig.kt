/*
 * Holds two feature flags read from configuration; refresh scope rebuilds the bean on a context
 * refresh, so changed values take effect without a restart.
 */
package de.braretix.authorization.connector

import org.springframework.beans.factory.annotation.Value
import org.springframework.cloud.context.config.annotation.RefreshScope
import org.springframework.stereotype.Service

@RefreshScope
@Service
class JustCommonConfig(
    @Value("\${just.common.subdomainsEnabled}") val subdomainsEnabled: Boolean,
    @Value("\${just.common.scimEnabled}") val scimEnabled: Boolean
)
