package de.braretix.authorization.util

import de.braretix.authorization.id.TenantId
import jakarta.servlet.http.HttpServletRequest
import org.springframework.stereotype.Component
import org.springframework.web.context.annotation.RequestScope

@Component
@RequestScope
class CurrentRequest(private val request: HttpServletRequest) {
    /**
     * A missing header throws, but a blank one returns null, so null here means "no tenant" and
     * never "no header".
     */
    val tenantId: TenantId? get() {
        val tenantIdString = request.getHeader("X-just-tenantId") ?: throw IllegalStateException("Missing X-just-tenantId header")
        return tenantIdString.takeIf { it.isNotBlank() }?.let { TenantId.fromStringValue(it) }
    }
}
