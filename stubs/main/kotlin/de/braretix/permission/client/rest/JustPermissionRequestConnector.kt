// Stand-in for the company library de.braretix.permission.client, which no registry serves: written from the calls in src/.
// Wire format: POST {"roles":[asString..],"subjects":[asString..]} to "$url/hasRoles", answer {"<role>":"OK"|"DENIED"}.
package de.braretix.permission.client.rest

import de.braretix.permission.client.model.AuthorizationResult
import de.braretix.permission.client.model.Role
import org.springframework.web.client.RestTemplate

/** Marker only: the program makes the PermissionRequestConnector bean itself (PermissionConnectorConfig). */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class EnablePermissionRequestConnector

interface PermissionRequestConnector {
    /** Whether the subjects hold each of the roles; every asked role is in the answer, missing ones DENIED. */
    fun hasRoles(roles: Collection<Role>, subjects: Set<Role>): Map<Role, AuthorizationResult>
}

class JustPermissionRequestConnector(
    private val url: String,
    private val restTemplate: RestTemplate,
) : PermissionRequestConnector {
    override fun hasRoles(roles: Collection<Role>, subjects: Set<Role>): Map<Role, AuthorizationResult> {
        val request = mapOf("roles" to roles.map { it.asString() }, "subjects" to subjects.map { it.asString() })
        val answer = restTemplate.postForObject("$url/hasRoles", request, Map::class.java).orEmpty()
        return roles.associateWith { AuthorizationResult.valueOf(answer[it.asString()]?.toString() ?: "DENIED") }
    }
}
