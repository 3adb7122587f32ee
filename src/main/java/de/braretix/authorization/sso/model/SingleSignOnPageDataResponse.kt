/*
 * Carries the login URLs and identity providers for a single sign-on page.
 */
package de.braretix.authorization.sso.model

data class SingleSignOnPageDataResponse(
    val origin: String,
    val desktopLoginUrl: String = origin + DESKTOP_LOGIN_PATH,
    val mobileLoginUrl: String = origin + MOBILE_LOGIN_PATH,
    val identityProviders: List<IdentityProviderResponse>
)
