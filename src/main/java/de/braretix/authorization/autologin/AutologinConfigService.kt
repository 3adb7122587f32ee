/*
 * Manages per-tenant autologin configurations, each of which binds a URL path to a profile that is
 * signed in without credentials. list, get, create, update and delete first call authorize, which
 * demands a super-admin and takes the tenant from the context, and then work on the repository
 * only within that tenant. create and update run validateAutoLogin, which collects every field
 * error before throwing and returns a normalised copy of the input that is then stored.
 * authenticate resolves a path at login time and reruns the same profile checks. Results are
 * returned through toApiModel, which adds a URL built from the tenant's default target.
 */
package de.braretix.authorization.autologin

import de.braretix.authorization.config.JustAuthorizationContext
import de.braretix.authorization.connector.PermissionConnector
import de.braretix.authorization.id.ProfileId
import de.braretix.authorization.id.TenantId
import de.braretix.authorization.oauth2.JustUser
import de.braretix.authorization.oauth2.JustUserDetailService
import de.braretix.authorization.tenant.TenantService
import de.braretix.authorization.trusteddevice.AccountLockService

import java.util.UUID

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.security.authentication.AccountStatusUserDetailsChecker
import org.springframework.security.core.AuthenticationException
import org.springframework.stereotype.Service

@Service
class AutologinConfigService(
    private val repository: AutologinConfigRepository,
    private val tenantService: TenantService,
    private val userService: JustUserDetailService,
    private val permissionConnector: PermissionConnector,
    private val accountLockService: AccountLockService,
) {
    fun list(auth: JustAuthorizationContext): List<AutologinConfigAPIModel> {
        val tenantId = authorize(auth)
        return repository.findAll(tenantId).map { it.toApiModel() }
    }

    fun get(
        auth: JustAuthorizationContext,
        id: UUID,
    ): AutologinConfigAPIModel {
        val tenantId = authorize(auth)
        return requireConfig(tenantId, id).toApiModel()
    }

    fun update(
        auth: JustAuthorizationContext,
        id: UUID,
        input: AutologinConfigInput,
    ): AutologinConfigAPIModel {
        val tenantId = authorize(auth)
        val existing = requireConfig(tenantId, id)
        // Passing the existing id lets the config keep its own path without being reported as
        // PATH_IN_USE.
        val validated = validateAutoLogin(tenantId, input, existing.id)
        val config =
            AutologinConfig(
                id = existing.id,
                tenantId = tenantId,
                title = validated.title,
                profileId = validated.profileId,
                path = validated.path,
            )
        repository.update(config)
        return config.toApiModel()
    }

    fun create(
        auth: JustAuthorizationContext,
        input: AutologinConfigInput,
    ): AutologinConfigAPIModel {
        val tenantId = authorize(auth)
        val validated = validateAutoLogin(tenantId, input)
        val config =
            AutologinConfig(
                id = UUID.randomUUID(),
                tenantId = tenantId,
                title = validated.title,
                profileId = validated.profileId,
                path = validated.path,
            )
        repository.insert(config)
        return config.toApiModel()
    }

    fun validateAutoLogin(
        tenantId: TenantId,
        input: AutologinConfigInput,
        existingIdForEdit: UUID? = null,
    ): AutologinConfigInput {
        // Keyed by field name, so a later check on the same field replaces an earlier one: a path
        // that is both malformed and taken ends up as PATH_IN_USE.
        val errors = mutableMapOf<String, AutologinValidationError>()
        val normalizedTitle = input.title.trim()
        if (normalizedTitle.isEmpty()) {
            errors["title"] = AutologinValidationError.TITLE_EMPTY
        }
        // The path is lowercased but not trimmed, so "Door-0001" is stored as "door-0001";
        // authenticate looks the path up exactly as it is passed.
        val normalizedPath = input.path.lowercase()
        if (!isPathFormatValid(normalizedPath)) {
            errors["path"] = AutologinValidationError.PATH_INVALID
        }
        // Both AutologinException and the account-status exceptions from Spring's checker are
        // AuthenticationExceptions, so any profile failure becomes a field error instead of ending
        // validation.
        try {
            validateProfile(tenantId, input.profileId)
        } catch (e: AuthenticationException) {
            LOG.error("Profile is not eligible for autologin ${input.profileId}", e)
            errors["profileId"] = AutologinValidationError.PROFILE_NOT_ELIGIBLE
        }
        val configWithSamePath = repository.findByPath(tenantId, normalizedPath)
        // A match is a conflict on create, or on update only when it belongs to a different
        // config.
        if (configWithSamePath != null && (existingIdForEdit == null || configWithSamePath.id != existingIdForEdit)) {
            errors["path"] = AutologinValidationError.PATH_IN_USE
        }
        if (errors.isNotEmpty()) {
            throw AutoLoginValidationException(errors)
        }
        return AutologinConfigInput(
            title = normalizedTitle,
            profileId = input.profileId,
            path = normalizedPath,
        )
    }

    fun delete(
        auth: JustAuthorizationContext,
        id: UUID,
    ) {
        val tenantId = authorize(auth)
        repository.delete(tenantId, id)
    }

    internal fun authenticate(
        tenantId: TenantId,
        path: String,
    ): JustUser {
        val config =
            repository.findByPath(tenantId, path)
                ?: throw AutologinException("path $path not found for tenant $tenantId")
        // The profile is checked again at login, so a profile that became locked or a tenant
        // manager after it was saved is refused.
        return validateProfile(tenantId, config.profileId)
    }

    // The profile must be active, belong to the tenant, and be neither locked nor a tenant manager.
    private fun validateProfile(
        tenantId: TenantId,
        profileId: ProfileId,
    ): JustUser {
        val user = userService.loadUserById(profileId)
        // Spring's checker throws for locked, disabled, expired or credential-expired accounts
        // before the tenant and role checks run.
        AccountStatusUserDetailsChecker().check(user)
        if (user.tenantId != tenantId) {
            throw AutologinException("autologin user $profileId does not belong to tenant $tenantId")
        }
        if (accountLockService.isAccountLocked(profileId) || permissionConnector.isTenantManager(tenantId, profileId)) {
            throw AutologinException("autologin user $profileId is not eligible for autologin (locked or tenant manager)")
        }
        return user
    }

    private fun authorize(auth: JustAuthorizationContext): TenantId {
        // The super-admin check comes first, so a missing tenant is reported only to callers who
        // are allowed in; a null tenant throws IllegalArgumentException.
        auth.checkSuperAdmin()
        return requireNotNull(auth.tenantId) { "Tenant context missing" }
    }

    /**
     * Lookup is scoped by tenant, so an id from another tenant also fails with
     * IllegalArgumentException.
     */
    private fun requireConfig(
        tenantId: TenantId,
        id: UUID,
    ): AutologinConfig =
        requireNotNull(repository.find(tenantId, id)) {
            "Autologin configuration not found"
        }

    private fun AutologinConfig.toApiModel(): AutologinConfigAPIModel =
        AutologinConfigAPIModel(
            id = id,
            tenantId = tenantId,
            title = title,
            profileId = profileId,
            path = path,
            url = buildUrl(),
        )

    private fun AutologinConfig.buildUrl(): String {
        val defaultTarget = tenantService.buildDefaultTargetUrl(tenantId)
        // Trailing slashes are stripped so that exactly one slash separates the parts: a target
        // "base//" with path "door-0001" gives "base/auth/autologin/door-0001".
        val trimmed = defaultTarget.trimEnd('/')
        return "$trimmed/auth/autologin/$path"
    }

    companion object {
        val LOG: Logger = LoggerFactory.getLogger(AutologinConfigService::class.java)
        const val PATH_MIN_LENGTH = 8
        const val PATH_MAX_LENGTH = 128
        private val PATH_ALLOWED_PATTERN = Regex("^[-A-Za-z0-9._~!$&'()*+,;=:@%/]+$")

        /**
         * The length must be from 8 to 128 inclusive, the 128 matching the column width.
         * "door-001" passes, "/door-001" fails on the leading slash and "door 001" fails on the
         * space.
         */
        internal fun isPathFormatValid(path: String): Boolean =
            path.length in PATH_MIN_LENGTH..PATH_MAX_LENGTH &&
                !path.startsWith("/") &&
                PATH_ALLOWED_PATTERN.matches(path)
    }
}
