/*
 * Persists Spring Authorization Server OAuth2Authorization objects into the Exposed table
 * Oauth2Authorizations and answers lookups and deletions on it. On save, upsert first reads the
 * existing row by id, then fills one upsert statement with every token column. Helpers add profile
 * and tenant ids taken from the principal, keep the previous refresh token for a grace window when
 * it rotates, and record an external OIDC id token. The remaining methods query API and SCIM
 * tokens, find or count rows by profile, tenant and client, and remove rows whose every expiry
 * lies before a cutoff.
 */
package de.braretix.authorization.oauth2.client.oauth2Authorization

import de.braretix.authorization.id.ProfileId
import de.braretix.authorization.id.TenantId
import de.braretix.authorization.oauth2.client.getSessionExpiresAt
import de.braretix.authorization.oauth2.client.oauth2Authorization.Oauth2Authorizations.accessTokenExpiresAt
import de.braretix.authorization.oauth2.client.oauth2Authorization.Oauth2Authorizations.accessTokenValue
import de.braretix.authorization.oauth2.client.oauth2Authorization.Oauth2Authorizations.authorizationCodeExpiresAt
import de.braretix.authorization.oauth2.client.oauth2Authorization.Oauth2Authorizations.authorizedScopes
import de.braretix.authorization.oauth2.client.oauth2Authorization.Oauth2Authorizations.externalOidcIdTokenValue
import de.braretix.authorization.oauth2.client.oauth2Authorization.Oauth2Authorizations.externalOidcRegistrationId
import de.braretix.authorization.oauth2.client.oauth2Authorization.Oauth2Authorizations.previousRefreshTokenExpiresAt
import de.braretix.authorization.oauth2.client.oauth2Authorization.Oauth2Authorizations.previousRefreshTokenGraceExpiresAt
import de.braretix.authorization.oauth2.client.oauth2Authorization.Oauth2Authorizations.previousRefreshTokenIssuedAt
import de.braretix.authorization.oauth2.client.oauth2Authorization.Oauth2Authorizations.previousRefreshTokenMetadata
import de.braretix.authorization.oauth2.client.oauth2Authorization.Oauth2Authorizations.previousRefreshTokenValue
import de.braretix.authorization.oauth2.client.oauth2Authorization.Oauth2Authorizations.principalProfileId
import de.braretix.authorization.oauth2.client.oauth2Authorization.Oauth2Authorizations.principalTenantId
import de.braretix.authorization.oauth2.client.oauth2Authorization.Oauth2Authorizations.refreshTokenExpiresAt
import de.braretix.authorization.oauth2.client.oauth2Authorization.Oauth2Authorizations.refreshTokenIssuedAt
import de.braretix.authorization.oauth2.client.oauth2Authorization.Oauth2Authorizations.refreshTokenMetadata
import de.braretix.authorization.oauth2.client.oauth2Authorization.Oauth2Authorizations.refreshTokenValue
import de.braretix.authorization.oauth2.client.oauth2Authorization.Oauth2Authorizations.sessionExpiresAt
import de.braretix.authorization.oauth2.client.sessionTimeToLive
import de.braretix.authorization.oauth2.client.tenantId
import de.braretix.authorization.token.ApiToken
import de.braretix.authorization.token.Scope
import de.braretix.authorization.totp.TOTPAuthentication
import org.jetbrains.exposed.v1.core.Op
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.core.isNotNull
import org.jetbrains.exposed.v1.core.isNull
import org.jetbrains.exposed.v1.core.less
import org.jetbrains.exposed.v1.core.or
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.statements.UpsertStatement
import org.jetbrains.exposed.v1.jdbc.andWhere
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.upsert
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.security.authentication.AbstractAuthenticationToken
import org.springframework.security.oauth2.core.OAuth2RefreshToken
import org.springframework.security.oauth2.core.endpoint.OAuth2ParameterNames
import org.springframework.security.oauth2.core.oidc.OidcIdToken
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationCode
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional
import org.springframework.util.StringUtils
import tools.jackson.databind.json.JsonMapper
import java.security.Principal
import java.time.Duration
import java.time.Instant
import java.util.HashMap
import java.util.UUID

/**
 * The class-level transaction wraps each public call made through the Spring proxy. Internal
 * calls, such as upsert calling findById, run in the caller's transaction, so the read and the
 * write see the same state.
 */
@Repository
@Transactional
class Oauth2AuthorizationRepository(
    @param:Value("\${just.login.mobile.refresh_token_grace_period:24h}")
    private val mobileLoginRefreshTokenGracePeriod: Duration,
) {

    companion object {
        /**
         * Used only to log refresh token rotation, with both token values masked.
         */
        val LOG: Logger = LoggerFactory.getLogger(Oauth2AuthorizationRepository::class.java)
    }

    /**
     * authorization.id and registeredClientId must be UUID strings, because UUID.fromString throws
     * IllegalArgumentException otherwise and nothing is written.
     */
    fun upsert(
        authorization: OAuth2Authorization,
        client: RegisteredClient,
        objectMapper: JsonMapper
    ) {
        val uuid = UUID.fromString(authorization.id)
        // The row is read before the upsert overwrites it, because setPreviousRefreshToken
        // compares the stored refresh token with the new one. The result is null for a first save.
        val existingAuthorization = findById(uuid)
        Oauth2Authorizations.upsert {
            it[id] = uuid
            it[registeredClientId] = UUID.fromString(authorization.registeredClientId)
            it[principalName] = authorization.principalName
            setProfileAndTenantId(it, authorization, client)

            it[authorizationGrantType] = authorization.authorizationGrantType.value
            it[authorizedScopes] = StringUtils.collectionToCommaDelimitedString(
                authorization.authorizedScopes
            )
            // The state attribute is null when the authorization carries none, which leaves the
            // column empty.
            it[state] = authorization.getAttribute<String>(OAuth2ParameterNames.STATE)

            // The copy keeps the authorization's own attribute map unchanged while the principal
            // entry is dropped from the serialized JSON. The principal is reflected only through
            // the profile, tenant and OIDC columns.
            val cleanUpAttributes = HashMap(authorization.attributes)
            cleanUpAttributes.remove(Principal::class.java.name)

            it[attributes] = objectMapper.writeValueAsString(cleanUpAttributes)

            // Handle authorization code
            val authorizationCodeToken = authorization.getToken(OAuth2AuthorizationCode::class.java)
            it[authorizationCodeValue] = authorizationCodeToken?.token?.tokenValue
            it[authorizationCodeIssuedAt] = authorizationCodeToken?.token?.issuedAt
            it[authorizationCodeExpiresAt] = authorizationCodeToken?.token?.expiresAt
            // Jackson writes a null value as the text "null", so the metadata column holds that
            // text rather than SQL NULL when there is no code. The same applies to the other
            // metadata columns.
            it[authorizationCodeMetadata] = objectMapper.writeValueAsString(authorizationCodeToken?.metadata)

            val accessToken = authorization.getAccessToken()
            it[accessTokenValue] = accessToken?.token?.tokenValue
            it[accessTokenIssuedAt] = accessToken?.token?.issuedAt
            it[accessTokenExpiresAt] = accessToken?.token?.expiresAt
            it[accessTokenMetadata] = objectMapper.writeValueAsString(accessToken?.metadata)
            it[accessTokenType] = accessToken?.token?.tokenType?.value
            // The access token scopes column is assigned only when an access token exists; the
            // other access token columns are assigned null in that case.
            accessToken?.token?.let { token ->
                it[accessTokenScopes] = StringUtils.collectionToCommaDelimitedString(token.scopes)
            }

            val oidcIdToken = authorization.getToken(OidcIdToken::class.java)
            it[oidcTokenValue] = oidcIdToken?.token?.tokenValue
            it[oidcTokenIssuedAt] = oidcIdToken?.token?.issuedAt
            it[oidcTokenExpiresAt] = oidcIdToken?.token?.expiresAt
            it[oidcTokenMetadata] = objectMapper.writeValueAsString(oidcIdToken?.metadata)

            // Handle refresh token
            val refreshToken = authorization.getToken(OAuth2RefreshToken::class.java)
            it[refreshTokenValue] = refreshToken?.token?.tokenValue
            it[refreshTokenIssuedAt] = refreshToken?.token?.issuedAt
            it[refreshTokenExpiresAt] = refreshToken?.token?.expiresAt
            it[refreshTokenMetadata] = objectMapper.writeValueAsString(refreshToken?.metadata)

            // This runs against the row read before the upsert, not against the values just set on
            // the statement.
            setPreviousRefreshToken(it, existingAuthorization, refreshToken)
            setExternalOidcIdTokenValue(it, authorization)

            // An explicit session expiry on the authorization wins. Otherwise the client's time to
            // live is added to now, e.g. a TTL of 8h at 10:00 gives 18:00, and this is recomputed
            // on every such save. With neither, the column is not assigned.
            if (getSessionExpiresAt(authorization) != null) {
                it[sessionExpiresAt] = getSessionExpiresAt(authorization)
            } else {
                val sessionTtl = client.clientSettings.sessionTimeToLive()
                if (sessionTtl != null) {
                    it[sessionExpiresAt] = Instant.now().plus(sessionTtl)
                }
            }
        }
    }

    /**
     * Chooses between three cases: on rotation, the old token moves into the previous columns;
     * with no new token, they are cleared; otherwise the stored previous values are copied over
     * unchanged.
     */
    private fun setPreviousRefreshToken(
        statement: UpsertStatement<Long>,
        existingAuthorization: ResultRow?,
        token: OAuth2Authorization.Token<OAuth2RefreshToken>?
    ) {
        val existingRefreshTokenValue = existingAuthorization?.get(refreshTokenValue)
        val newRefreshTokenValue = token?.token?.tokenValue

        // A rotation needs both an old and a new value that differ. A first refresh token on a row
        // that had none is not a rotation.
        val isRefreshTokenRotated =
            existingRefreshTokenValue != null
                && newRefreshTokenValue != null
                && existingRefreshTokenValue != newRefreshTokenValue
        if (isRefreshTokenRotated) {
            LOG.info(
                "Refresh token rotated from ${maskTokenForLogging(existingRefreshTokenValue)} to ${
                    maskTokenForLogging(newRefreshTokenValue)
                }"
            )

            val graceExpiresAt = Instant.now().plus(mobileLoginRefreshTokenGracePeriod)
            val existingRefreshTokenExpiresAt = existingAuthorization?.get(refreshTokenExpiresAt)

            statement[previousRefreshTokenValue] = existingRefreshTokenValue
            statement[previousRefreshTokenIssuedAt] = existingAuthorization?.get(refreshTokenIssuedAt)
            statement[previousRefreshTokenExpiresAt] = existingRefreshTokenExpiresAt
            statement[previousRefreshTokenMetadata] = existingAuthorization?.get(refreshTokenMetadata)
            // The grace expiry is the earlier of now plus the grace period and the old token's own
            // expiry. For example, with 24h grace at 10:00 and an old expiry of 15:00 the same
            // day, it gives 15:00. With an old expiry two days later it gives 10:00 the next day,
            // and with no old expiry it also gives now plus 24h.
            statement[previousRefreshTokenGraceExpiresAt] = when {
                existingRefreshTokenExpiresAt == null -> {
                    graceExpiresAt
                }

                existingRefreshTokenExpiresAt.isBefore(graceExpiresAt) -> {
                    existingRefreshTokenExpiresAt
                }

                else -> {
                    graceExpiresAt
                }
            }
            return
        }

        // An authorization saved without a refresh token carries no previous one either, so a
        // token kept in its grace window is dropped.
        if (newRefreshTokenValue == null) {
            // If no new refresh token is present, remove any previous one.
            statement[previousRefreshTokenValue] = null
            statement[previousRefreshTokenIssuedAt] = null
            statement[previousRefreshTokenExpiresAt] = null
            statement[previousRefreshTokenMetadata] = null
            statement[previousRefreshTokenGraceExpiresAt] = null
            return
        }

        // Keep existing previous refresh token values untouched.
        statement[previousRefreshTokenValue] = existingAuthorization?.get(previousRefreshTokenValue)
        statement[previousRefreshTokenIssuedAt] = existingAuthorization?.get(previousRefreshTokenIssuedAt)
        statement[previousRefreshTokenExpiresAt] = existingAuthorization?.get(previousRefreshTokenExpiresAt)
        statement[previousRefreshTokenMetadata] = existingAuthorization?.get(previousRefreshTokenMetadata)
        statement[previousRefreshTokenGraceExpiresAt] = existingAuthorization?.get(
            previousRefreshTokenGraceExpiresAt
        )
    }

    /**
     * A recognised user supplies the profile id, plus the tenant id when it has one. Only when no
     * user is found does the client's tenant apply, and then the profile id column is left
     * unassigned.
     */
    private fun setProfileAndTenantId(
        statement: UpsertStatement<Long>,
        authorization: OAuth2Authorization,
        client: RegisteredClient
    ) {
        val principal = authorization.attributes.get(Principal::class.java.name)
        val justUser = getJustUser(principal)
        if (justUser != null) {
            // A user without a tenant leaves the tenant column unassigned; it does not fall back
            // to the client's tenant.
            if (justUser.tenantId != null) statement[principalTenantId] = justUser.tenantId.value
            statement[principalProfileId] = justUser.profileId.toTypedString()
        } else {
            val tenantId = client.tenantId()
            if (tenantId != null) statement[principalTenantId] = tenantId.value
        }
    }

    /**
     * Unwraps the stored principal to the user. A TOTPAuthentication is followed recursively
     * through its initial authentication, and an OIDC user yields its embedded justUser; any other
     * shape gives null.
     */
    private fun getJustUser(principal: Any?): de.braretix.authorization.oauth2.JustUser? {
        return when (principal) {
            is AbstractAuthenticationToken -> when (val inner = principal.principal) {
                is de.braretix.authorization.oauth2.JustUser -> inner
                is de.braretix.authorization.oauth2.JustOIDCUser -> inner.justUser
                else -> null
            }

            is TOTPAuthentication -> getJustUser(principal.initial)
            else -> null
        }
    }

    /**
     * The columns are set only when the stored principal is an AbstractAuthenticationToken whose
     * inner principal is a JustOIDCUser. Otherwise they are not assigned.
     */
    private fun setExternalOidcIdTokenValue(
        statement: UpsertStatement<Long>,
        authorization: OAuth2Authorization
    ) {
        val principal = authorization.attributes.get(Principal::class.java.name)
        if (principal is AbstractAuthenticationToken) {
            val inner = principal.principal
            if (inner is de.braretix.authorization.oauth2.JustOIDCUser) {
                statement[externalOidcIdTokenValue] = inner.idToken.tokenValue
                statement[externalOidcRegistrationId] = inner.clientRegistration.registrationId
            }
        }
    }

    /**
     * Takes the first row matching both client and tenant with no ordering, so when several match,
     * which one is returned is not fixed. It returns null when none match.
     */
    fun findApiToken(registeredClientId: UUID, tenantId: UUID): ApiToken? {
        return Oauth2Authorizations.selectAll()
            .where { Oauth2Authorizations.registeredClientId eq registeredClientId }
            .andWhere { Oauth2Authorizations.principalTenantId eq tenantId }
            .limit(1)
            .map {
                // A matching row without an access token value or expiry throws
                // IllegalStateException instead of returning null.
                val value = it[accessTokenValue] ?: error("Access token value is missing")
                val expiresAt = it[accessTokenExpiresAt] ?: error("Access token expiration is missing")
                // Scopes come from the authorization's authorized scopes column, split on commas,
                // not from the access token scopes column.
                val scopesValue = StringUtils.commaDelimitedListToSet(
                    it[authorizedScopes]
                )
                ApiToken(value, expiresAt, scopesValue.map { scope -> Scope.getEnumFromValue(scope) }.toSet())
            }
            .firstOrNull()
    }

    /**
     * Returns one entry per row whose authorized scopes equal exactly the SCIM value. A row
     * holding SCIM together with another scope has a different comma-joined string and is not
     * matched.
     */
    fun getScimTokensOfAllTenants(): List<TenantScimApiTokenDto> {
        return Oauth2Authorizations.select(
            principalTenantId,
            accessTokenValue,
            accessTokenExpiresAt,
            authorizedScopes
        )
            .where { principalTenantId.isNotNull()
                .and(accessTokenValue.isNotNull())
                .and(accessTokenExpiresAt.isNotNull())
                .and(authorizedScopes eq Scope.SCIM.value)
            }.map {
                // The not-null conditions in the where clause mean these error branches are not
                // reached for rows this query returns.
                val tenantId = TenantId.fromValue(
                    it[principalTenantId] ?: error("Tenant ID is missing")
                )
                val token = ApiToken(
                    it[accessTokenValue] ?: error("Access token value is missing"),
                    it[accessTokenExpiresAt] ?: error("Access token expiration is missing"),
                    setOf(Scope.SCIM)
                )
                TenantScimApiTokenDto(tenantId, token)
            }
    }


    fun deleteByClientId(client: RegisteredClient) {
        // Removes every authorization row of the given client and returns nothing.
        Oauth2Authorizations.deleteWhere { registeredClientId eq UUID.fromString(client.id) }
    }

    fun deleteById(authorization: OAuth2Authorization) {
        Oauth2Authorizations.deleteWhere { id eq UUID.fromString(authorization.id) }
    }

    /**
     * Returns the raw row, or null when the id is unknown; upsert uses this to see the stored
     * refresh token.
     */
    fun findById(id: UUID): ResultRow? {
        return Oauth2Authorizations.selectAll()
            .where { Oauth2Authorizations.id eq id }
            .firstOrNull()
    }

    fun findPrincipalProfileIdsByIds(ids: Set<UUID>): Set<String> {
        // An empty input returns an empty set without a query. Rows without a profile id are
        // skipped, and duplicate profile ids collapse into one entry.
        if (ids.isEmpty()) return setOf()
        return Oauth2Authorizations.select(Oauth2Authorizations.principalProfileId)
            .where { Oauth2Authorizations.id inList ids }
            .mapNotNull { it[Oauth2Authorizations.principalProfileId] }
            .toSet()
    }

    fun findIdsByProfileIdAndRegisteredClientIds(profileId: ProfileId, clientIds: Set<UUID>): List<UUID> {
        // An empty client set returns an empty list without querying, rather than matching every
        // client.
        if (clientIds.isEmpty()) return emptyList()
        return Oauth2Authorizations
            .select(Oauth2Authorizations.id)
            .where {
                (Oauth2Authorizations.principalProfileId eq profileId.toTypedString()) and
                        (Oauth2Authorizations.registeredClientId inList clientIds)
            }
            .map { it[Oauth2Authorizations.id].value }
    }

    fun findIdsByProfileTenantIdAndRegisteredClientIds(tenantId: TenantId, clientIds: Set<UUID>): List<UUID> {
        // As above, an empty client set yields an empty list; the match is on the principal tenant
        // column.
        if (clientIds.isEmpty()) return emptyList()
        return Oauth2Authorizations
            .select(Oauth2Authorizations.id)
            .where {
                (Oauth2Authorizations.principalTenantId eq tenantId.value) and
                        (Oauth2Authorizations.registeredClientId inList clientIds)
            }
            .map { it[Oauth2Authorizations.id].value }
    }

    fun deleteByIds(ids: Set<UUID>): Int {
        // An empty set deletes nothing and returns 0 without a query. Otherwise the result is the
        // number of rows removed.
        if (ids.isEmpty()) return 0
        return Oauth2Authorizations.deleteWhere { id inList ids }
    }

    /**
     * Unlike the finders above, a null or empty client set applies no client filter, so every row
     * of the profile is counted.
     */
    fun countTokensForProfileAndClients(profileId: ProfileId, clientIds: Set<UUID>?): Int {
        val query = Oauth2Authorizations.selectAll()
            .where { Oauth2Authorizations.principalProfileId eq profileId.toTypedString() }
        if (clientIds != null && clientIds.isNotEmpty()) {
            query.andWhere { Oauth2Authorizations.registeredClientId inList clientIds }
        }
        return query.count().toInt()
    }

    /**
     * The caller supplies the whole condition, and the first matching row is taken without
     * ordering.
     */
    fun findFirstByPredicate(predicate: Op<Boolean>): ResultRow? {
        return Oauth2Authorizations.selectAll()
            .where(predicate)
            .firstOrNull()
    }

    /**
     * Deletes every row matching expiredTokensPredicate and returns how many were removed.
     */
    fun deleteExpiredTokens(maxExpiryTime: Instant): Int {
        return Oauth2Authorizations.deleteWhere { expiredTokensPredicate(maxExpiryTime) }
    }

    /**
     * Uses the same condition as deleteExpiredTokens, so calling this first shows which ids and
     * profile ids that delete would remove. The profile id is null for rows without one.
     */
    fun findExpiredTokens(maxExpiryTime: Instant): Set<Pair<UUID, String?>> {
        return Oauth2Authorizations.selectAll()
            .where { expiredTokensPredicate(maxExpiryTime) }
            .map { it[Oauth2Authorizations.id].value to it[Oauth2Authorizations.principalProfileId] }
            .toSet()
    }

    /**
     * A row counts as expired only when each of its four expiries is null or strictly before the
     * cutoff. With a cutoff of 12:00, an access token expired at 11:00 but a refresh token valid
     * until 18:00 keeps the row. An expiry equal to 12:00 also keeps it, and a row with all four
     * null matches.
     */
    private fun expiredTokensPredicate(maxExpiryTime: Instant) =
        ((Oauth2Authorizations.accessTokenExpiresAt.isNull()) or (accessTokenExpiresAt less maxExpiryTime)) and
                ((Oauth2Authorizations.refreshTokenExpiresAt.isNull()) or (refreshTokenExpiresAt less maxExpiryTime)) and
                ((Oauth2Authorizations.authorizationCodeExpiresAt.isNull()) or (authorizationCodeExpiresAt less maxExpiryTime)) and
                ((Oauth2Authorizations.sessionExpiresAt.isNull()) or (sessionExpiresAt less maxExpiryTime))

}
