/*
 * Extends web authentication details with an optional tenant id taken from a request header, and
 * exposes that id on any Authentication through an extension property.
 */
package de.braretix.authorization.oauth2

import de.braretix.authorization.id.TenantId
import jakarta.servlet.http.HttpServletRequest
import org.springframework.security.core.Authentication
import org.springframework.security.web.authentication.WebAuthenticationDetails

class JustAuthenticationDetails(request: HttpServletRequest) :
	WebAuthenticationDetails(request) {
		/**
		 * A missing or empty header gives null instead of being parsed.
		 */
		val tenantId: TenantId? =
			request.getHeader(TENANT_ID_HEADER_NAME)
				?.takeIf { it.isNotEmpty() }
				?.let(TenantId::fromStringValue)

	companion object {
		const val TENANT_ID_HEADER_NAME = "X-just-tenantId"
	}
}

/**
 * Gives null unless the details were built as JustAuthenticationDetails.
 */
val Authentication.tenantId: TenantId?
	get() =
		if (details is JustAuthenticationDetails) {
			(details as? JustAuthenticationDetails
				?: error("Authentication has no JustAuthenticationDetails")).tenantId
		} else {
			null
		}
