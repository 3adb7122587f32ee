/*
 * Renders the OAuth login test page with the identity providers configured for the request's
 * tenant and desktop target. The providers are sorted by client name, reduced to registration id
 * and client name, and handed to the template as a JSON string. A request without a tenant id gets
 * an empty collection, which serializes to an empty JSON array.
 */
package de.braretix.authorization.controller

import de.braretix.authorization.sso.ClientTarget
import de.braretix.authorization.sso.IdpConfigurationService
import de.braretix.authorization.util.CurrentRequest
import org.springframework.stereotype.Controller
import org.springframework.ui.Model
import org.springframework.ui.set
import org.springframework.web.bind.annotation.GetMapping
import tools.jackson.databind.json.JsonMapper

@Controller
class OAuthTestController(
    private val currentRequest: CurrentRequest,
    private val idpConfigurationService: IdpConfigurationService,
    private val jsonMapper: JsonMapper,
) {
    @GetMapping(OAUTH_2_LOGIN_PAGE)
    fun login(model: Model): String {
        val idps = if (currentRequest.tenantId == null) {
            emptySet<IdpsRequestData>()
        } else {
            idpConfigurationService.findByTenantAndTarget(currentRequest.tenantId, ClientTarget.DESKTOP)
                .sortedBy { it.clientName }
                .map { IdpsRequestData(it.registrationId, it.clientName) }
        }
        // The template reads the providers from the idpsJson attribute as serialized text, not as
        // a model object.
        model["idpsJson"] = jsonMapper.writeValueAsString(idps)
        return TEMPLATE_NAME
    }

    companion object {
        private const val OAUTH_2_LOGIN_PAGE = "/oauth2/login"
        private const val TEMPLATE_NAME = "oauth-test"
    }
}
