/*
 * Access-denied exception for Spring Security, defaulting its message to "permission denied".
 */
package de.braretix.authorization.connector

import org.springframework.security.access.AccessDeniedException

class PermissionDeniedException(msg: String = "permission denied") : AccessDeniedException(msg)
