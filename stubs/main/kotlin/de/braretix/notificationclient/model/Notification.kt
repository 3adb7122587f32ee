// Stand-in for the company library de.braretix.notificationclient, which no registry serves: written from the calls in src/.
package de.braretix.notificationclient.model

import java.util.Locale
import java.util.UUID

enum class NotificationType { SCIM_TOKEN_ABOUT_TO_EXPIRE, IDP_CLIENT_SECRET_ABOUT_TO_EXPIRE }

data class Notification(
    val tenantId: UUID,
    val appId: String,
    val title: String?,
    val text: String?,
    val type: NotificationType,
    val localizedTitle: Map<Locale, String> = emptyMap(),
    val localizedText: Map<Locale, String> = emptyMap(),
    val receivers: Set<String> = emptySet(),
    val targetId: String? = null,
) {
    class Builder internal constructor(private var notification: Notification) {
        fun withLocalizedTitle(localizedTitle: Map<Locale, String>) = apply { notification = notification.copy(localizedTitle = localizedTitle) }
        fun withLocalizedText(localizedText: Map<Locale, String>) = apply { notification = notification.copy(localizedText = localizedText) }
        fun withReceivers(receivers: Set<String>) = apply { notification = notification.copy(receivers = receivers) }
        fun withTargetId(targetId: String) = apply { notification = notification.copy(targetId = targetId) }
        fun build() = notification
    }

    companion object {
        fun builder(tenantId: UUID, appId: String, title: String?, text: String?, type: NotificationType) =
            Builder(Notification(tenantId, appId, title, text, type))
    }
}
