/*
 * Stores and reloads Spring Authorization Server authorizations through an Exposed-backed
 * repository, and bulk-deletes or counts a profile's or tenant's authorizations by client group.
 * save resolves the registered client and upserts the row; reads go through
 * ResultRow.toOauth2Authorization, which rebuilds the principal, access token, authorization code,
 * OIDC id token and refresh token from columns and from JSON metadata parsed by the shared
 * objectMapper. remove and the bulk deletions send one session invalidation per authorization id
 * after deleting rows, and the bulk deletions also remove remember-me tokens for the affected
 * profiles. Tenant deletions that include mobile clients then send logout pushes and drop push
 * tokens. A refresh-token lookup falls back to the previous, rotated refresh token while its grace
 * window lasts.
 */
package de.braretix.authorization.oauth2.client

import de.braretix.authorization.config.JustOauthClients
import de.braretix.authorization.connector.ChatConnector
import de.braretix.authorization.connector.NotificationConnector
import de.braretix.authorization.id.LoginId
import de.braretix.authorization.id.ProfileId
import de.braretix.authorization.id.TenantId
import de.braretix.authorization.kafka.session.SessionInvalidationProducer
import de.braretix.authorization.oauth2.Authority
import de.braretix.authorization.oauth2.JustUser
import de.braretix.authorization.oauth2.JustUserAuthenticationToken
import de.braretix.authorization.oauth2.client.oauth2Authorization.Oauth2AuthorizationRepository
import de.braretix.authorization.oauth2.client.oauth2Authorization.maskTokenForLogging
import de.braretix.authorization.oauth2.client.oauth2Authorization.Oauth2Authorizations
import de.braretix.authorization.token.RememberMeTokenRepository

import java.security.Principal
import java.time.Duration
import java.time.Instant
import java.util.UUID

import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.core.or
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.dao.DataRetrievalFailureException
import org.springframework.security.core.authority.SimpleGrantedAuthority
import org.springframework.security.jackson.SecurityJacksonModules
import org.springframework.security.oauth2.core.AuthorizationGrantType
import org.springframework.security.oauth2.core.OAuth2AccessToken
import org.springframework.security.oauth2.core.OAuth2RefreshToken
import org.springframework.security.oauth2.core.oidc.OidcIdToken
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationCode
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService
import org.springframework.security.oauth2.server.authorization.OAuth2TokenType
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository
import org.springframework.security.oauth2.server.authorization.jackson.OAuth2AuthorizationServerJacksonModule
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import org.springframework.util.StringUtils

import tools.jackson.core.JacksonException
import tools.jackson.core.type.TypeReference
import tools.jackson.databind.json.JsonMapper
import tools.jackson.databind.jsontype.BasicPolymorphicTypeValidator

@Service
@Transactional
class Oauth2AuthorizationService(
    private val registeredClientRepository: RegisteredClientRepository,
    val oauth2AuthorizationRepository: Oauth2AuthorizationRepository,
    private val sessionInvalidationProducer: SessionInvalidationProducer,
    private val notificationConnector: NotificationConnector,
    private val chatConnector: ChatConnector,
    private val rememberMeTokenRepository: RememberMeTokenRepository,
) : OAuth2AuthorizationService, OauthTokenService {
    companion object {
        val LOG: Logger = LoggerFactory.getLogger(Oauth2AuthorizationService::class.java)
    }

    /**
     * One mapper serves both directions: save hands it to the repository for writing, and parseMap
     * uses it for reading, so stored JSON is read back with the same modules and type rules.
     */
    val objectMapper: JsonMapper =
        JsonMapper
            .builder()
            .addModule(OAuth2AuthorizationServerJacksonModule())
            .apply {
                // The polymorphic type validator admits JustUser, JustUserAuthenticationToken and
                // Authority as subtypes, so attributes holding the custom principal can be
                // deserialized.
                val typeValidatorBuilder =
                    BasicPolymorphicTypeValidator
                        .builder()
                        .allowIfSubType(JustUser::class.java)
                        .allowIfSubType(JustUserAuthenticationToken::class.java)
                        .allowIfSubType(Authority::class.java)
                // The security modules are loaded with this class's class loader and the validator
                // built above, then registered on the same builder.
                SecurityJacksonModules.getModules(this@Oauth2AuthorizationService.javaClass.classLoader, typeValidatorBuilder).forEach { module ->
                    addModule(module)
                }
            }.build()

    /**
     * If the registered client no longer exists, an IllegalStateException is thrown and nothing is
     * written.
     */
    override fun save(authorization: OAuth2Authorization) {
        val client =
            registeredClientRepository.findById(authorization.registeredClientId)
                ?: throw IllegalStateException("Registered client ${authorization.registeredClientId} was not found")

        oauth2AuthorizationRepository.upsert(authorization, client, objectMapper)
    }

    /**
     * The row is deleted before the invalidation is sent, and the invalidation is keyed by the
     * authorization id.
     */
    override fun remove(authorization: OAuth2Authorization) {
        oauth2AuthorizationRepository.deleteById(authorization)
        val id = authorization.id
        sessionInvalidationProducer.sendInvalidation(id)
    }

    /**
     * UUID.fromString throws IllegalArgumentException for a non-UUID string; removeByLoginId
     * relies on that being caught.
     */
    override fun findById(id: String): OAuth2Authorization? = oauth2AuthorizationRepository.findById(UUID.fromString(id))?.toOauth2Authorization()

    fun findById(id: LoginId): OAuth2Authorization? = oauth2AuthorizationRepository.findById(id.value)?.toOauth2Authorization()

    /**
     * Returns false when the id cannot be parsed or read, or when no row exists, logging only read
     * failures; exceptions from remove itself are not caught.
     */
    fun removeByLoginId(loginId: String): Boolean {
        val authorization =
            runCatching { findById(loginId) }
                .onFailure { throwable ->
                    LOG.warn("Could not read authorization for login $loginId", throwable)
                }.getOrNull() ?: return false
        remove(authorization)
        return true
    }

    /**
     * usePreviousRefreshToken switches only the refresh-token section to the previous_* columns;
     * findByToken's grace-period path is the one caller that sets it.
     */
    private fun ResultRow.toOauth2Authorization(usePreviousRefreshToken: Boolean = false): OAuth2Authorization {
        val registeredClientId = this[Oauth2Authorizations.registeredClientId]
        val registeredClient =
            this@Oauth2AuthorizationService.registeredClientRepository.findById(registeredClientId.toString())
                ?: throw DataRetrievalFailureException(
                    "The RegisteredClient with id '$registeredClientId' was not found in the RegisteredClientRepository.",
                )

        // The profile id column may be null, which disables both the principal fallback and the
        // profile claim below.
        val profileId = this[Oauth2Authorizations.principalProfileId]
        val oauth2Authorization =
            OAuth2Authorization
                .withRegisteredClient(registeredClient)
                .id(this[Oauth2Authorizations.id].value.toString())
                .principalName(this[Oauth2Authorizations.principalName])
                .authorizationGrantType(
                    AuthorizationGrantType(
                        this[Oauth2Authorizations.authorizationGrantType],
                    ),
                ).authorizedScopes(
                    StringUtils.commaDelimitedListToSet(this[Oauth2Authorizations.authorizedScopes]),
                ).sessionExpiresAt(this[Oauth2Authorizations.sessionExpiresAt])
                .attributes { attrs ->
                    attrs.putAll(this[Oauth2Authorizations.attributes].parseMap())
                    // A principal is synthesized only when the stored attributes lack one and the
                    // row has a profile id: a JustUser with ROLE_USER, the row's tenant and name,
                    // and the four boolean flags set to true, with the authorization id as the
                    // token's second argument.
                    if (attrs[Principal::class.java.name] == null && profileId != null) {
                        val principal =
                            JustUserAuthenticationToken(
                                JustUser(
                                    profileId = ProfileId.fromString(profileId),
                                    tenantId = this[Oauth2Authorizations.principalTenantId]?.let { TenantId.fromValue(it) },
                                    username = this[Oauth2Authorizations.principalName],
                                    null,
                                    authorities = listOf(SimpleGrantedAuthority("ROLE_USER")),
                                    true,
                                    true,
                                    true,
                                    true,
                                ),
                                this[Oauth2Authorizations.id].toString(),
                            )
                        attrs[Principal::class.java.name] = principal
                    }
                    // The external OIDC attributes are copied only as a pair; a row holding just
                    // one of the two columns contributes neither.
                    val externalId = this[Oauth2Authorizations.externalOidcRegistrationId]
                    val externalOidcIdToken = this[Oauth2Authorizations.externalOidcIdTokenValue]
                    if (externalId != null && externalOidcIdToken != null) {
                        attrs["externalOidcRegistrationId"] = externalId
                        attrs["externalOidcIdTokenValue"] = externalOidcIdToken
                    }
                }

        // These two variables are shared by the token sections below; each section overwrites them
        // before building its token, so no value leaks from one token type into another.
        var tokenIssuedAt: Instant? = null
        var tokenExpiresAt: Instant? = null

        val accessTokenValue = this[Oauth2Authorizations.accessTokenValue]
        // An access token is rebuilt only for a non-blank value and is always typed BEARER,
        // whatever was originally issued.
        if (!accessTokenValue.isNullOrBlank()) {
            tokenIssuedAt = this[Oauth2Authorizations.accessTokenIssuedAt]
            tokenExpiresAt = this[Oauth2Authorizations.accessTokenExpiresAt]
            val accessTokenMetadata = this[Oauth2Authorizations.accessTokenMetadata].parseMap()
            val accessToken =
                OAuth2AccessToken(
                    OAuth2AccessToken.TokenType.BEARER,
                    accessTokenValue,
                    tokenIssuedAt,
                    tokenExpiresAt,
                    StringUtils.commaDelimitedListToSet(this[Oauth2Authorizations.accessTokenScopes]),
                )
            oauth2Authorization.token(accessToken) { metaData ->
                metaData.putAll(accessTokenMetadata)
                // Without stored metadata the claims are rebuilt from the principal columns
                if (accessTokenMetadata.isEmpty()) {
                    // For example, a row with a profile id, no tenant, name "anna" and scopes
                    // "openid,profile" yields claims with the profile id, a tenant entry of null,
                    // username "anna" and scope as the raw comma string rather than a set.
                    val claims = mutableMapOf<String, Any?>()
                    if (profileId != null) {
                        claims[ProfileId.jsonKey] = profileId
                    }
                    claims[TenantId.jsonKey] = this[Oauth2Authorizations.principalTenantId]?.let { TenantId.fromValue(it).toTypedString() }
                    claims["username"] = this[Oauth2Authorizations.principalName]
                    claims["scope"] = this[Oauth2Authorizations.authorizedScopes]
                    metaData[OAuth2Authorization.Token.CLAIMS_METADATA_NAME] = claims.toMap()
                }
            }
        }

        val authorizationCodeValue = this[Oauth2Authorizations.authorizationCodeValue]
        // hasText treats null, empty and whitespace-only codes alike, so such rows carry no
        // authorization code.
        if (StringUtils.hasText(authorizationCodeValue)) {
            tokenIssuedAt = this[Oauth2Authorizations.authorizationCodeIssuedAt]
            tokenExpiresAt = this[Oauth2Authorizations.authorizationCodeExpiresAt]
            val authorizationCodeMetadata = this[Oauth2Authorizations.authorizationCodeMetadata].parseMap()
            // requireNotNull throws IllegalArgumentException if a code value is present but its
            // issued or expiry time is missing. The same applies to the refresh token's expiry below.
            val authorizationCode =
                OAuth2AuthorizationCode(
                    requireNotNull(authorizationCodeValue),
                    requireNotNull(tokenIssuedAt),
                    requireNotNull(tokenExpiresAt),
                )
            oauth2Authorization.token(authorizationCode) { metaData ->
                metaData.putAll(authorizationCodeMetadata)
            }
        }

        val oidcIdTokenValue = this[Oauth2Authorizations.oidcTokenValue]
        // The id token's claims come from the claims entry of its own stored metadata, and that
        // same metadata is then attached to the token.
        if (!oidcIdTokenValue.isNullOrBlank()) {
            tokenIssuedAt = this[Oauth2Authorizations.oidcTokenIssuedAt]
            tokenExpiresAt = this[Oauth2Authorizations.oidcTokenExpiresAt]
            val metaData = this[Oauth2Authorizations.oidcTokenMetadata].parseMap()
            val idToken =
                OidcIdToken(
                    oidcIdTokenValue,
                    tokenIssuedAt,
                    tokenExpiresAt,
                    metaData[OAuth2Authorization.Token.CLAIMS_METADATA_NAME] as Map<String, Any>,
                )
            oauth2Authorization.token(idToken) { it.putAll(metaData) }
        }

        // With usePreviousRefreshToken set, value, issue time, expiry and metadata are all taken
        // from the previous_* columns, so the rebuilt authorization presents the rotated-out token
        // as its current refresh token.
        val refreshTokenValue =
            if (usePreviousRefreshToken) {
                this[Oauth2Authorizations.previousRefreshTokenValue]
            } else {
                this[Oauth2Authorizations.refreshTokenValue]
            }
        if (StringUtils.hasText(refreshTokenValue)) {
            tokenIssuedAt =
                if (usePreviousRefreshToken) {
                    this[Oauth2Authorizations.previousRefreshTokenIssuedAt]
                } else {
                    this[Oauth2Authorizations.refreshTokenIssuedAt]
                }
            tokenExpiresAt =
                if (usePreviousRefreshToken) {
                    this[Oauth2Authorizations.previousRefreshTokenExpiresAt]
                } else {
                    this[Oauth2Authorizations.refreshTokenExpiresAt]
                }
            val refreshTokenMetadata =
                if (usePreviousRefreshToken) {
                    this[Oauth2Authorizations.previousRefreshTokenMetadata]
                } else {
                    this[Oauth2Authorizations.refreshTokenMetadata]
                }.parseMap()
            val refreshToken =
                OAuth2RefreshToken(
                    requireNotNull(refreshTokenValue),
                    // Tokens migrated from public.oauth_token (ToroTokenMigrationService) have no issue time.
                    tokenIssuedAt,
                    requireNotNull(tokenExpiresAt),
                )
            oauth2Authorization.token(refreshToken) { metaData ->
                metaData.putAll(refreshTokenMetadata)
            }
        }
        oauth2Authorization
            .sessionExpiresAt(this[Oauth2Authorizations.sessionExpiresAt])

        return oauth2Authorization.build()
    }

    /**
     * A null string yields an empty map, and null JSON values are dropped: '{"a":1,"b":null}'
     * becomes {a=1}. Malformed JSON surfaces as IllegalArgumentException, not as a Jackson
     * exception.
     */
    private fun String?.parseMap(): Map<String, Any> =
        try {
            val data =
                if (this == null) {
                    mapOf<String, Any?>()
                } else {
                    objectMapper.readValue(this, object : TypeReference<Map<String, Any?>>() {})
                }
            data.filterValues { it != null }.mapValues { it.value!! }
        } catch (ex: JacksonException) {
            throw IllegalArgumentException(ex.message, ex)
        }

    override fun findByToken(
        token: String,
        tokenType: OAuth2TokenType?,
    ): OAuth2Authorization? =
        if (tokenType == OAuth2TokenType.REFRESH_TOKEN) {
            // A current refresh token always takes precedence; the previous-token column is
            // searched only when no row matches it.
            val currentAuthorization = oauth2AuthorizationRepository.findFirstByPredicate(Oauth2Authorizations.refreshTokenValue eq token)
            if (currentAuthorization != null) {
                currentAuthorization.toOauth2Authorization()
            } else {
                // A rotated refresh token is still accepted until its grace period has passed
                val authorization = oauth2AuthorizationRepository.findFirstByPredicate(Oauth2Authorizations.previousRefreshTokenValue eq token)

                if (authorization == null) {
                    LOG.warn("Did not find oauth2 authorization for refresh token: ${maskTokenForLogging(token)}")
                    null
                } else {
                    val profileId = authorization[Oauth2Authorizations.principalProfileId]
                    val previousGraceExpiresAt = authorization[Oauth2Authorizations.previousRefreshTokenGraceExpiresAt]
                    // A previous token is honoured only while its grace time is still in the
                    // future: with a grace end of 10:05, a lookup at 10:00 returns the
                    // authorization built from the previous columns, one at 10:06 returns null.
                    if (previousGraceExpiresAt == null) {
                        LOG.warn("Found previous refresh token that has no expiration, this should not happen. ProfileId: $profileId")
                        null
                    } else if (previousGraceExpiresAt.isBefore(Instant.now())) {
                        LOG.warn("Found previous refresh token that is expired, this should not happen. ProfileId: $profileId")
                        null
                    } else {
                        LOG.info("Found previous refresh token that is still valid, returning it. ProfileId: $profileId")
                        authorization.toOauth2Authorization(usePreviousRefreshToken = true)
                    }
                }
            }
        } else {
            // The "code", "id_token" and "state" types are compared by value against freshly built
            // OAuth2TokenType instances, so any caller passing the same string matches.
            val authorization =
                when {
                    // With no token type the access and refresh token columns are searched; an
                    // unrecognised token type falls back to searching the access token column.
                    tokenType == OAuth2TokenType("code") -> oauth2AuthorizationRepository.findFirstByPredicate(Oauth2Authorizations.authorizationCodeValue eq token)
                    tokenType == OAuth2TokenType.ACCESS_TOKEN -> oauth2AuthorizationRepository.findFirstByPredicate(Oauth2Authorizations.accessTokenValue eq token)
                    tokenType == OAuth2TokenType("id_token") -> oauth2AuthorizationRepository.findFirstByPredicate(Oauth2Authorizations.oidcTokenValue eq token)
                    tokenType == OAuth2TokenType("state") -> oauth2AuthorizationRepository.findFirstByPredicate(Oauth2Authorizations.state eq token)
                    tokenType == null -> oauth2AuthorizationRepository.findFirstByPredicate((Oauth2Authorizations.accessTokenValue eq token) or (Oauth2Authorizations.refreshTokenValue eq token))
                    else -> oauth2AuthorizationRepository.findFirstByPredicate(Oauth2Authorizations.accessTokenValue eq token)
                }
            authorization?.toOauth2Authorization()
        }

    /**
     * Mobile and desktop groups are resolved from the configured client_id strings on every call.
     */
    override fun deleteMobileTokensForProfile(profileId: ProfileId): Int = deleteTokensForProfileAndClients(profileId, getMobileClientIds())

    override fun countMobileTokensForProfile(profileId: ProfileId): Int = countTokensForProfileAndClients(profileId, getMobileClientIds())

    /**
     * excludedLoginId keeps one desktop login, typically the caller's own, out of the deletion.
     */
    override fun deleteDesktopTokensForProfile(
        profileId: ProfileId,
        excludedLoginId: LoginId?,
    ): Int = deleteTokensForProfileAndClients(profileId, getDesktopClientIds(), excludedLoginId)

    override fun countDesktopTokensForProfile(profileId: ProfileId): Int = countTokensForProfileAndClients(profileId, getDesktopClientIds())

    /**
     * The two id sets are joined with set union, so a client configured in both groups is queried
     * once.
     */
    override fun deleteMobileAndDesktopTokensForProfile(profileId: ProfileId): Int =
        deleteTokensForProfileAndClients(profileId, getMobileClientIds() + getDesktopClientIds())

    /**
     * Push logout notifications follow the deletion, because this tenant-wide deletion covers
     * mobile clients.
     */
    override fun deleteTokensForTenant(tenantId: TenantId): Int {
        val authorizationIds = oauth2AuthorizationRepository.findIdsByProfileTenantIdAndRegisteredClientIds(tenantId, getMobileClientIds() + getDesktopClientIds())
        val res = deleteByAuthorizationIds(authorizationIds)
        notifyMobilePushLogout(tenantId)
        return res
    }

    override fun deleteMobileTokensForTenant(tenantId: TenantId): Int {
        val authorizationIds = oauth2AuthorizationRepository.findIdsByProfileTenantIdAndRegisteredClientIds(tenantId, getMobileClientIds())
        val res = deleteByAuthorizationIds(authorizationIds)
        notifyMobilePushLogout(tenantId)
        return res
    }

    /**
     * Unlike the two tenant deletions above, desktop-only deletion sends no push notifications and
     * leaves push tokens in place.
     */
    override fun deleteDesktopTokensForTenant(tenantId: TenantId): Int {
        val authorizationIds = oauth2AuthorizationRepository.findIdsByProfileTenantIdAndRegisteredClientIds(tenantId, getDesktopClientIds())
        return deleteByAuthorizationIds(authorizationIds)
    }

    private fun getMobileClientIds(): Set<UUID> = getClientIds(JustOauthClients.MOBILE_CLIENT_IDS)

    private fun getDesktopClientIds(): Set<UUID> = getClientIds(JustOauthClients.DESKTOP_CLIENT_IDS)

    /**
     * Maps configured client_id strings to registered-client primary-key UUIDs; client ids with no
     * row are dropped silently, and an empty input gives an empty set.
     */
    private fun getClientIds(clientIds: Set<String>): Set<UUID> =
        RegisteredClients.selectAll().where {
            RegisteredClients.clientId inList clientIds
        }.map {
            UUID.fromString(it[RegisteredClients.id].value.toString())
        }.toSet()

    private fun deleteTokensForProfileAndClients(
        profileId: ProfileId,
        clientIds: Set<UUID>,
        excludedLoginId: LoginId? = null,
    ): Int {
        val ids =
            oauth2AuthorizationRepository
                .findIdsByProfileIdAndRegisteredClientIds(profileId, clientIds)
                .toMutableList()

        // For example, ids [A, B, C] with excludedLoginId B leave [A, C]; with no excluded login
        // the list is unchanged.
        ids.removeIf { excludedLoginId != null && it == excludedLoginId.value }

        return deleteByAuthorizationIds(ids)
    }

    /**
     * Profile ids are read before the delete because the rows that hold them are gone afterwards.
     * Invalidations are sent for every requested id, whether or not a row was actually deleted,
     * and the returned count is the repository's count of deleted rows.
     */
    private fun deleteByAuthorizationIds(authorizationIds: List<UUID>): Int {
        val profileIdsToDelete = oauth2AuthorizationRepository.findPrincipalProfileIdsByIds(authorizationIds.toSet())
        val deletedTokens = oauth2AuthorizationRepository.deleteByIds(authorizationIds.toSet())
        authorizationIds.forEach {
            sessionInvalidationProducer.sendInvalidation(it.toString())
        }
        // Remember-me tokens are removed for the profiles found above, not for the authorization
        // ids.
        rememberMeTokenRepository.deleteByIds(profileIdsToDelete)

        return deletedTokens
    }

    override fun countTokensForProfileAndClients(
        profileId: ProfileId,
        registeredClientIds: Set<UUID>,
    ): Int = oauth2AuthorizationRepository.countTokensForProfileAndClients(profileId, registeredClientIds)

    /**
     * Rows expired before now minus expiredFor are deleted, e.g. thirty days back for
     * Duration.ofDays(30). The full list is logged first, and unlike the other deletions no
     * session invalidation is sent.
     */
    override fun deleteExpiredTokens(expiredFor: Duration) {
        val maxExpiryTime = Instant.now().minus(expiredFor)
        val expiredTokens = oauth2AuthorizationRepository.findExpiredTokens(maxExpiryTime)
        LOG.info("Will delete token: $expiredTokens")

        val deletedTokens = oauth2AuthorizationRepository.deleteExpiredTokens(maxExpiryTime)
        // toDays truncates, so a 36-hour duration is logged as 1 day.
        LOG.info("Deleted: $deletedTokens tokens older than ${expiredFor.toDays()} days")
    }

    /**
     * The logged-out push is sent before the notification and chat push tokens for the tenant are
     * deleted; in the other order the devices could no longer be reached.
     */
    private fun notifyMobilePushLogout(tenantId: TenantId) {
        notificationConnector.sendLoggedOutPushNotifications(tenantId)
        notificationConnector.deleteMobilePushTokensByTenant(tenantId)
        chatConnector.deleteMobilePushTokensByTenant(tenantId)
    }
}
