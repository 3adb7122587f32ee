/*
 * Sends tenant-level notifications. Logged-out pushes and push-token deletion go straight to the
 * notification service over HTTP. Expiry warnings for the SCIM secret and for identity-provider
 * client secrets are built as localized notifications and handed to the NotificationProducer. Both
 * expiry paths compute the whole days left, build German and English texts, and pass them to
 * dispatchExpiryNotification, which sends only on the configured warning days and only to the
 * managers returned by AdminConnector.
 */
package de.braretix.authorization.connector

import de.braretix.authorization.id.TenantId
import de.braretix.notificationclient.NotificationProducer
import de.braretix.notificationclient.model.Notification
import de.braretix.notificationclient.model.NotificationType
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service
import org.springframework.web.client.HttpClientErrorException
import org.springframework.web.client.HttpServerErrorException
import org.springframework.web.client.RestClient
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Locale

@Service
class NotificationConnector(
    @Value("\${just.notification.internal}") private val notificationInternalUrl: String,
    private val internalRestClient: RestClient,
    private val adminConnector: AdminConnector,
    private val notificationProducer: NotificationProducer,
    private val commonConfig: JustCommonConfig,
) {
    /**
     * True only for exactly 14, 7 or 1 days left; 13, 0 or a negative count gives false, so each
     * secret is warned about on at most three distinct day counts.
     */
    fun shouldNotifyAboutExpiry(expiresInDays: Long) = EXPIRY_WARNING_DAYS.contains(expiresInDays)

    /**
     * HTTP 4xx and 5xx responses are logged and swallowed, and the tenant goes into the query
     * string by string interpolation.
     */
    fun sendLoggedOutPushNotifications(tenantId: TenantId) {
        try {
            internalRestClient
                .post()
                .uri("$notificationInternalUrl/notification/mobilepush/send/loggedOut?tenantId=$tenantId")
                .retrieve()
                .toBodilessEntity()
        } catch (ex: HttpClientErrorException) {
            log.warn("sendLoggedOutPushNotifications failed client error: '${ex.responseBodyAsString}'!")
        } catch (ex: HttpServerErrorException) {
            log.warn("sendLoggedOutPushNotifications failed server error: '${ex.responseBodyAsString}'!")
        }
    }

    /**
     * Same error handling as sendLoggedOutPushNotifications, but aimed at the notification
     * service's push-token endpoint.
     */
    fun deleteMobilePushTokensByTenant(tenantId: TenantId) {
        try {
            internalRestClient
                .delete()
                .uri("$notificationInternalUrl/notification/mobilepush?tenantId=$tenantId")
                .retrieve()
                .toBodilessEntity()
        } catch (ex: HttpClientErrorException) {
            log.warn("deleteMobilePushTokensByTenant failed client error: '${ex.responseBodyAsString}'!")
        } catch (ex: HttpServerErrorException) {
            log.warn("deleteMobilePushTokensByTenant failed server error: '${ex.responseBodyAsString}'!")
        }
    }

    fun scimTokenAboutToExpire(tenantId: TenantId, expiresAt: Instant) {
        // The flag is read from the refresh-scoped config on each call, so toggling it changes
        // behaviour without a restart.
        if (!commonConfig.scimEnabled) {
            log.info("SCIM is disabled, not sending SCIM token expiry notification for tenant {}", tenantId)
            return
        }

        // The texts are built before the day-count check in dispatchExpiryNotification and are
        // discarded on non-warning days.
        val expiresInDays = daysUntilExpiry(expiresAt)
        val localizedTitle = mapOf(
            Locale.GERMAN to "WICHTIG: SCIM Client Secret läuft ab",
            Locale.ENGLISH to "IMPORTANT: SCIM client secret is expiring"
        )
        val localizedText = mapOf(
            Locale.GERMAN to "Euer SCIM Client Secret läuft in $expiresInDays Tag(en) ab. Bitte aktualisiert es jetzt in der Admin App.",
            Locale.ENGLISH to "Your SCIM client secret token will expire in $expiresInDays day(s). Please update it now."
        )
        dispatchExpiryNotification(
            tenantId = tenantId,
            notificationName = "SCIM token",
            localizedTitle = localizedTitle,
            localizedText = localizedText,
            expiresInDays = expiresInDays,
            notificationType = NotificationType.SCIM_TOKEN_ABOUT_TO_EXPIRE,
            targetId = SCIM_UI_URL
        )
    }

    fun idpClientSecretAboutToExpire(tenantId: TenantId, idpName: String, expiresAt: Instant) {
        // Unlike the SCIM path, there is no feature flag check here; the IdP name is embedded
        // verbatim in both texts.
        val expiresInDays = daysUntilExpiry(expiresAt)
        val localizedTitle = mapOf(
            Locale.GERMAN to "WICHTIG: SSO Client Secret läuft ab",
            Locale.ENGLISH to "IMPORTANT: SSO client secret is expiring"
        )
        val localizedText = mapOf(
            Locale.GERMAN to "Das Client Secret des Identity Providers \"$idpName\" läuft in $expiresInDays Tag(en) ab. Bitte aktualisiert es in der Admin App.",
            Locale.ENGLISH to "The client secret of identity provider \"$idpName\" will expire in $expiresInDays day(s). Please update it in the Admin app."
        )
        dispatchExpiryNotification(
            tenantId = tenantId,
            notificationName = "IdP client secret",
            localizedTitle = localizedTitle,
            localizedText = localizedText,
            expiresInDays = expiresInDays,
            notificationType = NotificationType.IDP_CLIENT_SECRET_ABOUT_TO_EXPIRE,
            targetId = SSO_UI_URL
        )
    }

    private fun dispatchExpiryNotification(
        tenantId: TenantId,
        notificationName: String,
        localizedTitle: Map<Locale, String>,
        localizedText: Map<Locale, String>,
        expiresInDays: Long,
        notificationType: NotificationType,
        targetId: String,
    ) {
        // Runs before the manager lookup, so on a non-warning day such as 8 days left no request
        // reaches the admin service.
        if (!shouldNotifyAboutExpiry(expiresInDays)) return

        val tenantManagers = adminConnector.getTenantManagers(tenantId)
        // The set is also empty when the admin lookup failed, because AdminConnector maps errors
        // to an empty set.
        if (tenantManagers.isEmpty()) {
            log.warn("No tenant manager found for tenant {}, not sending {} expiry notification", tenantId, notificationName)
            return
        }

        // The German title and text are passed to the builder as defaults and the full locale maps
        // are added on top; the managers become the receivers and the admin UI path becomes the
        // target id.
        val notification = Notification.builder(
            tenantId.value,
            APP_ID,
            localizedTitle[Locale.GERMAN],
            localizedText[Locale.GERMAN],
            notificationType
        )
            .withLocalizedTitle(localizedTitle)
            .withLocalizedText(localizedText)
            .withReceivers(tenantManagers)
            .withTargetId(targetId)
            .build()
        notificationProducer.dispatchNotification(notification)
        log.info("IdP client secret '{}' for tenant {} expires in {} days, send notification", notificationName, tenantId, expiresInDays)
    }

    /**
     * Counts calendar days between today and the expiry's date in the system time zone, dropping
     * the time of day: an expiry later today gives 0, and one on the same weekday next week gives
     * 7.
     */
    private fun daysUntilExpiry(expiresAt: Instant): Long =
        ChronoUnit.DAYS.between(LocalDate.now(), expiresAt.atZone(ZoneId.systemDefault()).toLocalDate())

    companion object {
        private val log = LoggerFactory.getLogger(NotificationConnector::class.java)
        private const val APP_ID = "admin"
        // Relative admin UI paths used as notification target ids for the SCIM and SSO pages.
        private const val SCIM_UI_URL = "/admin/scim"
        private const val SSO_UI_URL = "/admin/sso"

        // Days before expiry on which tenant managers get a warning
        private val EXPIRY_WARNING_DAYS = setOf(14L, 7L, 1L)
    }
}
