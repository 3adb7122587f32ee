package de.braretix.authorization.util

import java.net.URI

/**
 * Adds a subdomain to a URL.
 *
 * @param url  The URL to which the subdomain should be added, e.g., "https://example.com/path?query#fragment".
 * @param subdomain    The subdomain to be added, e.g., "sub" will transform "example.com" to "sub.example.com".
 * @return The modified URL with the added subdomain.
 */
fun addSubdomainToUrl(url: String, subdomain: String): String =
    URI.create(url)
        .addSubdomain(subdomain)
        .toURL()
        .toExternalForm()

/**
 * Adds a subdomain to a URI.
 * @see addSubdomainToUrl
 */
fun URI.addSubdomain(subdomain: String): URI {
    require(subdomain.isNotEmpty()) { "Subdomain cannot be empty" }
    return URI(scheme, userInfo, "$subdomain.$host", port, path, query, fragment)
}
