/*
 * Supplies a shared "base" model attribute to the views of the five controllers named in the
 * annotation. For each request those controllers handle, fillBaseModel gathers several inputs into
 * one BaseViewModel: the login config from ToroConnector, the active Spring profiles, the CSRF
 * token, the request saved in the session, and the current tenant's login design serialized to
 * JSON. Failures while resolving or serializing the design are logged and become a null JSON
 * value, so they do not propagate out of the model method.
 */
package de.braretix.authorization.controller

import de.braretix.authorization.config.JustOauthClients
import de.braretix.authorization.connector.ToroConnector
import de.braretix.authorization.logindesign.LoginDesignFrontendSettings
import de.braretix.authorization.logindesign.LoginDesignService
import de.braretix.authorization.util.CurrentRequest
import jakarta.servlet.http.HttpSession
import org.slf4j.LoggerFactory
import org.springframework.core.env.Environment
import org.springframework.security.web.csrf.CsrfToken
import org.springframework.security.web.savedrequest.SavedRequest
import org.springframework.web.bind.annotation.ControllerAdvice
import org.springframework.web.bind.annotation.ModelAttribute
import tools.jackson.databind.json.JsonMapper

@ControllerAdvice(
    assignableTypes =
        [
            LoginController::class,
            OAuthLogoutController::class,
            LogoutConsentController::class,
            OAuthTestController::class,
            TeamsLoginController::class,
        ],
)
class BaseModelAdvice(
    private val env: Environment,
    private val toroConnector: ToroConnector,
    private val loginDesignService: LoginDesignService,
    private val jsonMapper: JsonMapper,
    private val currentRequest: CurrentRequest,
) {
    companion object {
        private val LOG = LoggerFactory.getLogger(BaseModelAdvice::class.java)
    }

    /**
     * Spring calls this before each handler method of those controllers and exposes the result
     * under the key "base"; both csrfToken and session may be null.
     */
    @ModelAttribute("base")
    fun fillBaseModel(
        csrfToken: CsrfToken?,
        session: HttpSession?,
    ): BaseViewModel {
        val loginConfig = toroConnector.getLoginConfig()
        // Reads the request Spring Security stored before redirecting to login; a missing session
        // or attribute gives null.
        val savedRequest = session?.getAttribute("SPRING_SECURITY_SAVED_REQUEST") as SavedRequest?
        val activeProfiles = env.getActiveProfiles()
        val developmentMode = activeProfiles.contains("dev")
        val csrf = csrfToken?.token
        // True only when the saved redirect URL contains the mobile login client id; a null
        // request or URL makes the comparison with true yield false.
        val isMobileClient = savedRequest?.redirectUrl?.contains(JustOauthClients.JUST_MOBILE_LOGIN_CLIENT_ID) == true
        val defaultTitle = loginConfig.platformTitle
        val favIcon = loginConfig.favIcon
        val loginDesignJson = serializeLoginDesign()

        return BaseViewModel(
            devMode = developmentMode,
            csrf = csrf,
            faviconUrl = favIcon,
            title = defaultTitle,
            isMobileClient = isMobileClient,
            loginDesignJson = loginDesignJson,
        )
    }

    /**
     * Catches Throwable, so any error in design resolution or JSON writing yields null instead of
     * failing the whole model.
     */
    private fun serializeLoginDesign(): String? =
        try {
            val settings = loginDesignService.resolveDesignForTenant(currentRequest.tenantId)
            jsonMapper.writeValueAsString(LoginDesignFrontendSettings.fromSettings(settings))
        } catch (e: Throwable) {
            LOG.error("Failed to serialize loginDesign", e)
            null
        }
}
