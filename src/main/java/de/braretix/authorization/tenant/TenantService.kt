/*
 * Resolves tenants and builds a tenant's base URL from the configured system domain prefix, adding
 * the tenant's subdomain when subdomains are enabled. When an upsert changes a stored tenant's
 * subdomain, the tenant's OAuth tokens are deleted. Switching tenants goes through a super-admin
 * check and then asks JWTService to write a new login cookie to the response.
 */
package de.braretix.authorization.tenant

import de.braretix.authorization.config.JustAuthorizationContext
import de.braretix.authorization.connector.JustCommonConfig
import de.braretix.authorization.id.TenantId
import de.braretix.authorization.oauth2.client.OauthTokenService
import de.braretix.authorization.token.JWTService
import de.braretix.authorization.util.CurrentRequest
import de.braretix.authorization.util.addSubdomainToUrl

import jakarta.servlet.http.HttpServletResponse

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service

@Service
class TenantService(
    @Value("\${just.common.system.domainprefix}") val systemDomainPrefix: String,
    private val tenantRepository: TenantRepository,
    private val jwtService: JWTService,
    private val currentRequest: CurrentRequest,
    private val oauthTokenService: OauthTokenService,
    private val config: JustCommonConfig
) {

    fun find(tenantId: TenantId): Tenant? = tenantRepository.find(tenantId)

    fun upsert(tenant: Tenant) {
        // The stored tenant must be read before the upsert. Reading it afterwards would compare
        // the new subdomain with itself, and sessions would never be invalidated. A new tenant
        // yields null here, so no tokens are deleted for it.
        val existingTenant = find(tenant.id)
        tenantRepository.upsert(tenant)
        if (existingTenant != null && existingTenant.subdomain != tenant.subdomain) {
            LOG.info("subdomain for tenant: ${tenant.id} changed. Invalidating all tenant sessions.")
            oauthTokenService.deleteTokensForTenant(tenant.id)
        }
    }

    fun delete(tenantId: TenantId) {
        tenantRepository.delete(tenantId)
    }

    fun existsBySubdomain(subdomain: String): Boolean = tenantRepository.existsBySubdomain(subdomain)

    fun buildDefaultTargetUrl(): String = buildDefaultTargetUrl(currentRequest.tenantId)

    fun buildDefaultTargetUrl(optionalTenantId: TenantId?): String {
        // With subdomains disabled, the tenant id is ignored entirely.
        if (!config.subdomainsEnabled) return systemDomainPrefix

        // The bare prefix is the fallback when the id is null, the tenant is not found, or it has
        // no subdomain.
        return optionalTenantId
            ?.let { find(it)?.subdomain?.let { subdomain -> addSubdomainToUrl(systemDomainPrefix, subdomain) } }
            ?: systemDomainPrefix
    }

    /**
     * A null path gives null. Otherwise the path is appended to the tenant URL with no separator
     * added.
     */
    fun makeAbsoluteForCurrentTenant(path: String?) = path?.let { buildDefaultTargetUrl() + path }

    /**
     * changes the jwt to subscribe to another tenant
     */
    fun switchTenant(authContext: JustAuthorizationContext, newTenantId: TenantId, response: HttpServletResponse) {
        // The super-admin check runs before the same-tenant shortcut, so it applies even when
        // nothing would change.
        authContext.checkSuperAdmin()
        // Switching to the tenant already in the context issues no new cookie.
        if (newTenantId == authContext.tenantId) return

        jwtService.addJwtForNewTenant(response, authContext, newTenantId)
        LOG.info("Successfully switched to new tenant $newTenantId")
    }

    companion object {
        val LOG: Logger = LoggerFactory.getLogger(TenantService::class.java)
    }
}
