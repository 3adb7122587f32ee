/*
 * Reads the tenant of the current HTTP request from its tenant header, with one instance per
 * request.
 */
package de.braretix.authorization.util

import de.braretix.authorization.id.TenantId
import de.braretix.authorization.oauth2.JustAuthenticationDetails
import jakarta.servlet.http.HttpServletRequest
import org.springframework.stereotype.Component
import org.springframework.web.context.annotation.RequestScope

@Component
@RequestScope
class CurrentRequest(private val request: HttpServletRequest) {
    val tenantId: TenantId? get() {
        // A missing header throws, but a header that is present and blank yields null instead of a
        // tenant id.
        val tenantIdString = request.getHeader(JustAuthenticationDetails.TENANT_ID_HEADER_NAME) ?: throw IllegalStateException("Missing ${JustAuthenticationDetails.TENANT_ID_HEADER_NAME} header")
        return tenantIdString.takeIf { it.isNotBlank() }?.let { TenantId.fromStringValue(it) }
    }
}
