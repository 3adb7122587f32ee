/*
 * Page-wide values that BaseModelAdvice exposes to views as the "base" attribute.
 */
package de.braretix.authorization.controller

data class BaseViewModel(
    val devMode: Boolean,
    val csrf: String?,
    val faviconUrl: String?,
    val title: String,
    val isMobileClient: Boolean,
    val loginDesignJson: String?,
)
