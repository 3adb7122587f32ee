/*
 * Subclassing keeps the Map<String, *> type for Jackson deserialization.
 */
package de.braretix.authorization.oauth2.client

import tools.jackson.core.type.TypeReference

class ParsedMapTypeReference : TypeReference<Map<String, *>>()
