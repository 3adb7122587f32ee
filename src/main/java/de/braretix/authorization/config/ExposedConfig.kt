/*
 * Imports Exposed's Spring Boot auto-configuration and makes it depend on the liquibase bean, so
 * migrations run before Exposed is set up.
 */
package de.braretix.authorization.config

import org.jetbrains.exposed.v1.spring.boot4.autoconfigure.ExposedAutoConfiguration
import org.springframework.boot.autoconfigure.ImportAutoConfiguration
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.DependsOn

@Configuration
@DependsOn("liquibase")
@ImportAutoConfiguration(ExposedAutoConfiguration::class)
class ExposedConfig
