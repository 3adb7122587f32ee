/*
 * Lets Spring MVC bind a String, such as a path variable or request parameter, to a TenantId
 * through TenantId.fromString.
 */
package de.braretix.authorization.config

import de.braretix.authorization.id.TenantId
import org.springframework.core.convert.converter.Converter
import org.springframework.stereotype.Component

@Component
class StringToTenantIdConverter: Converter<String, TenantId> {

    override fun convert(from: String): TenantId = TenantId.fromString(from)

}
