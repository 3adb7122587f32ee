/*
 * Holds one boolean flag, bound from the just.common.authorizationServerEnabled property, for
 * other beans to inject and check.
 */
package de.braretix.authorization.config

import org.springframework.beans.factory.annotation.Value
import org.springframework.cloud.context.config.annotation.RefreshScope
import org.springframework.stereotype.Service

/**
 * Refresh scope makes a context refresh rebuild this bean, so the flag picks up changed property
 * values.
 */
@Service
@RefreshScope
class FeatureToggleService(
    @param:Value("\${just.common.authorizationServerEnabled}")
    val isAuthServerEnabled: Boolean,
)
