/*
 * Lets Spring MVC bind a String, such as a path variable or request parameter, to a LoginId
 * through LoginId.fromString.
 */
package de.braretix.authorization.config

import de.braretix.authorization.id.LoginId
import org.springframework.core.convert.converter.Converter
import org.springframework.stereotype.Component

@Component
class StringToLoginIdConverter: Converter<String, LoginId> {

    override fun convert(from: String): LoginId = LoginId.fromString(from)

}
