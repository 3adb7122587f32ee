/*
 * Registers the permission REST connector as a Spring bean, built with the just.permission.api.url
 * property and a RestTemplate from the Boot-supplied builder.
 */
package de.braretix.authorization.config

import de.braretix.permission.client.rest.JustPermissionRequestConnector
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.restclient.RestTemplateBuilder
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class PermissionConnectorConfig {
    @Bean
    fun permissionRequestConnector(
        @Value("\${just.permission.api.url}")permissionApiUrl:String,
        restTemplateBuilder: RestTemplateBuilder
    ): JustPermissionRequestConnector {
        // The placeholder has no default, so an unset property stops context startup before this
        // runs.
        return JustPermissionRequestConnector(permissionApiUrl, restTemplateBuilder.build())
    }
}
