/*
 * Lets Spring MVC bind a String, such as a path variable or request parameter, to a ProfileId
 * through ProfileId.fromString.
 */
package de.braretix.authorization.config

import de.braretix.authorization.id.ProfileId
import org.springframework.core.convert.converter.Converter
import org.springframework.stereotype.Component

@Component
class StringToProfileIdConverter: Converter<String, ProfileId> {

    override fun convert(from: String): ProfileId = ProfileId.fromString(from)

}
