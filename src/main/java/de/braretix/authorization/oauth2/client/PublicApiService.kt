/*
 * Manages a tenant's Public API OAuth2 clients: creating them, listing them, updating them,
 * deleting them and issuing new secrets. Every public method checks the caller through the
 * authorization context before it reads or writes anything. Creating and listing are scoped by the
 * tenant id from checkTenantManager; the other operations go through getClientAndCheckPermissions.
 * New secrets are generated here and only their encoded form goes to the repository, while the raw
 * value is returned in the response. Private helpers convert between the Scope and GrantType enums
 * and Spring's string-based scope and grant-type values.
 */
package de.braretix.authorization.oauth2.client

import de.braretix.authorization.config.JustAuthorizationContext
import de.braretix.authorization.controller.PublicApiClient
import de.braretix.authorization.controller.PublicApiClientCreateRequest
import de.braretix.authorization.controller.PublicApiClientCreateResponse
import de.braretix.authorization.controller.PublicApiClientUpdateRequest
import de.braretix.authorization.oauth2.client.oauth2Authorization.Oauth2Authorizations
import de.braretix.authorization.token.Scope
import java.time.Duration
import java.util.UUID
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.springframework.security.crypto.keygen.Base64StringKeyGenerator
import org.springframework.security.crypto.password.PasswordEncoder
import org.springframework.security.oauth2.core.AuthorizationGrantType
import org.springframework.security.oauth2.core.ClientAuthenticationMethod
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient
import org.springframework.security.oauth2.server.authorization.settings.ClientSettings
import org.springframework.security.oauth2.server.authorization.settings.OAuth2TokenFormat
import org.springframework.security.oauth2.server.authorization.settings.TokenSettings
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * The class-level annotation wraps each public method in a transaction, so the two deletes in
 * deleteClient commit or roll back together.
 */
@Transactional
@Service
class PublicApiService(
  private val clientRepository: ExposedRegisteredClientRepository,
  private val passwordEncoder: PasswordEncoder,
) {

  fun createClient(
    createRequest: PublicApiClientCreateRequest,
    authContext: JustAuthorizationContext
  ): PublicApiClientCreateResponse {
    // The tenant id returned by the check is stored in the client settings, which is what
    // findByTenantId later matches on.
    val tenantId = authContext.checkTenantManager()
    // Throws IllegalArgumentException if any requested scope is outside the Public API set; an
    // empty scope set passes.
    require(Scope.allPublicApiScopes.containsAll(createRequest.scopes)) { "Invalid Public API scopes" }

    // This clientId is what callers use; the id passed to withId below is a second, separate UUID
    // that is used as the registered client's internal id.
    val clientId = UUID.randomUUID()
    val clientSettings = ClientSettings.builder()
      .tenantId(tenantId)
      .build()
    // Reference access tokens are opaque. With refresh-token reuse turned off, each refresh issues
    // a new refresh token; access tokens last 1 hour and refresh tokens last 1 day.
    val tokenSettings = TokenSettings.builder()
      .reuseRefreshTokens(false)
      .accessTokenFormat(OAuth2TokenFormat.REFERENCE)
      .accessTokenTimeToLive(Duration.ofHours(1))
      .refreshTokenTimeToLive(Duration.ofDays(1))
      .build()

    // The raw secret stays in a local variable so it can be returned; only its encoded form is
    // saved.
    val rawRandomPassword = Base64StringKeyGenerator().generateKey()

    // Both CLIENT_SECRET_POST and CLIENT_SECRET_BASIC are allowed. requireNotNull turns a null
    // encode result into an exception rather than a client without a secret.
    val newClient = RegisteredClient.withId(UUID.randomUUID().toString())
      .clientId(clientId.toString())
      .clientName(createRequest.clientName.trim())
      .clientSecret(requireNotNull(passwordEncoder.encode(rawRandomPassword)))
      .clientSettings(clientSettings)
      .clientAuthenticationMethod(ClientAuthenticationMethod.CLIENT_SECRET_POST)
      .clientAuthenticationMethod(ClientAuthenticationMethod.CLIENT_SECRET_BASIC)
      .tokenSettings(tokenSettings)
      .scopes { it.addAll(getScopesFromEnum(createRequest.scopes)) }
      .redirectUris { it.addAll(createRequest.redirectUris.map(String::trim)) }
      .authorizationGrantTypes { it.addAll(getAuthorizationGrantTypesFromEnum(createRequest.authorizationGrantTypes)) }
      .build()

    clientRepository.save(newClient)

    return PublicApiClientCreateResponse(
      clientId = newClient.clientId,
      clientSecret = rawRandomPassword,
      clientName = newClient.clientName,
      redirectUris = newClient.redirectUris,
      authorizationGrantTypes = getGrantTypeEnums(newClient.authorizationGrantTypes),
      scopes = getScopeEnums(newClient.scopes)
    )
  }

  fun getAllClients(authContext: JustAuthorizationContext): List<PublicApiClient> {
    val tenantId = authContext.checkTenantManager()
    // If the repository returns null, the elvis at the end yields an empty list.
    return clientRepository.findByTenantId(tenantId)
      // only clients having at least one Public API scope
      ?.filter { client ->
        Scope.allPublicApiValues.intersect(client.scopes).isNotEmpty()
      }
      ?.map { client ->
        PublicApiClient(
          clientId = client.clientId,
          clientName = client.clientName,
          redirectUris = client.redirectUris,
          authorizationGrantTypes = getGrantTypeEnums(client.authorizationGrantTypes),
          scopes = getScopeEnums(client.scopes)
        )
      } ?: emptyList()
  }

  fun updateClient(
    clientId: String,
    updateRequest: PublicApiClientUpdateRequest,
    authContext: JustAuthorizationContext
  ): PublicApiClient {
    // The update is keyed on the client id of the loaded client, so it happens only after the
    // permission check passes.
    val origin = getClientAndCheckPermissions(clientId, authContext)
    val updatedClient = clientRepository.updatePublicApiClient(origin.clientId, updateRequest)

    return PublicApiClient(
      clientId = updatedClient.clientId,
      clientName = updatedClient.clientName,
      redirectUris = updatedClient.redirectUris,
      authorizationGrantTypes = getGrantTypeEnums(updatedClient.authorizationGrantTypes),
      scopes = getScopeEnums(updatedClient.scopes)
    )
  }

  private fun getScopesFromEnum(scopes: Set<Scope>): List<String> {
    return scopes.map { it.value }
  }

  private fun getAuthorizationGrantTypesFromEnum(authorizationGrantTypes: Set<GrantType>): List<AuthorizationGrantType> {
    return authorizationGrantTypes.map { AuthorizationGrantType(it.value) }
  }

  /**
   * Mapping into a Set removes duplicates when several values map to the same enum.
   */
  private fun getScopeEnums(scopes: Set<String>): Set<Scope> {
    return scopes.map { Scope.getEnumFromValue(it) }.toSet()
  }

  private fun getGrantTypeEnums(authorizationGrantTypes: Set<AuthorizationGrantType>): Set<GrantType> {
    return authorizationGrantTypes.map { GrantType.getEnumFromValue(it.value) }.toSet()
  }

  fun deleteClient(clientId: String, authContext: JustAuthorizationContext) {
    val publicApiClient = getClientAndCheckPermissions(clientId, authContext)
    // Authorizations are removed first because they reference the client's internal id (parsed as
    // a UUID), not its public clientId.
    Oauth2Authorizations.deleteWhere { Oauth2Authorizations.registeredClientId eq UUID.fromString(publicApiClient.id) }
    RegisteredClients.deleteWhere {
      RegisteredClients.clientId eq publicApiClient.clientId
    }
  }

  fun generateNewClientSecret(
    clientId: String,
    authContext: JustAuthorizationContext
  ): PublicApiClientCreateResponse {
    // origin is loaded before the secret changes, so the response pairs the new raw secret with
    // the stored name, URIs, grant types and scopes.
    val origin = getClientAndCheckPermissions(clientId, authContext)

    val rawRandomPassword = Base64StringKeyGenerator().generateKey()
    val encodedPassword = passwordEncoder.encode(rawRandomPassword)
    // Only the encoded secret is written; the raw one exists only in the returned response.
    clientRepository.updateClientSecret(clientId, encodedPassword)

    return PublicApiClientCreateResponse(
      clientId = origin.clientId,
      clientSecret = rawRandomPassword,
      clientName = origin.clientName,
      redirectUris = origin.redirectUris,
      authorizationGrantTypes = getGrantTypeEnums(origin.authorizationGrantTypes),
      scopes = getScopeEnums(origin.scopes)
    )
  }

  private fun getClientAndCheckPermissions(
    clientId: String,
    authContext: JustAuthorizationContext
  ): RegisteredClient {
    val client = clientRepository.findByClientId(clientId)
    // When no client is found, both arguments are null and checkManage decides the outcome;
    // whatever it returns becomes the client used by the callers.
    return authContext.checkManage(client?.tenantId(), client)
  }

}
