/*
 * Wires the application's own pieces into Spring MVC. String converters let controller parameters
 * be declared as TenantId, ProfileId or LoginId. An AuthorizationContextResolver built on the
 * PermissionConnector supplies a further argument type. Pages render from precompiled jte classes.
 */
package de.braretix.authorization.config

import de.braretix.authorization.connector.PermissionConnector
import gg.jte.ContentType
import gg.jte.TemplateEngine
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.format.FormatterRegistry
import org.springframework.web.method.support.HandlerMethodArgumentResolver
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer

@Configuration
class WebMvcConfig(private val permissionConnector: PermissionConnector): WebMvcConfigurer {

    override fun addFormatters(registry: FormatterRegistry) {
        registry.addConverter(StringToTenantIdConverter())
        registry.addConverter(StringToProfileIdConverter())
        registry.addConverter(StringToLoginIdConverter())
    }

    override fun addArgumentResolvers(argumentResolvers: MutableList<HandlerMethodArgumentResolver>) {
        // Goes into the custom resolver list, which Spring MVC consults after its built-in
        // resolvers.
        argumentResolvers.add(AuthorizationContextResolver(permissionConnector))
    }

    /** The pages are precompiled jte classes in this package; the jte starter's engine gives way to this one. */
    @Bean
    fun jteTemplateEngine(): TemplateEngine =
        TemplateEngine.createPrecompiled(null, ContentType.Html, null, "gg.jte.generated.precompiled")

}
