/*
 * Boots the Spring application for the authorization server, with refresh-scope support and the
 * permission request connector enabled.
 */
package de.braretix.authorization

import de.braretix.permission.client.rest.EnablePermissionRequestConnector
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication
import org.springframework.boot.security.oauth2.server.authorization.autoconfigure.servlet.OAuth2AuthorizationServerJwtAutoConfiguration
import org.springframework.cloud.context.config.annotation.RefreshScope

/**
 * The authorization server's JWT auto-configuration is excluded, so its beans are not created
 * automatically.
 */
@SpringBootApplication(exclude = [OAuth2AuthorizationServerJwtAutoConfiguration::class])
@RefreshScope
@EnablePermissionRequestConnector
class JustAuthorizationServerApplication

fun main(vararg args: String) {
	runApplication<JustAuthorizationServerApplication>(*args)
}
