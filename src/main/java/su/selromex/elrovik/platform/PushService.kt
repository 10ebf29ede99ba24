/*
 * Handles RuStore push events. New tokens are sent to the repository on an IO coroutine. Incoming
 * messages become notifications in the requests channel that open MainActivity. The text comes
 * from the notification body or the data field text, and a message with neither is dropped. When a
 * requestId is present, it goes into the launch intent, and its hash serves as both the
 * PendingIntent request code and the notification id. Messages about the same request replace each
 * other, while messages without a requestId share the id 2.
 */
package su.selromex.elrovik.platform

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage
import ru.rustore.sdk.pushclient.messaging.service.RuStoreMessagingService
import su.selromex.elrovik.ElroVikApp
import su.selromex.elrovik.MainActivity
import su.selromex.elrovik.R
import su.selromex.elrovik.di.AppDependencies

/** Приём push RuStore: токен → сервер; сообщение → уведомление. */
class PushService : RuStoreMessagingService() {

    override fun onNewToken(token: String) {
        CoroutineScope(Dispatchers.IO).launch {
            // runCatching swallows any failure, so a failed token upload is not retried here.
            runCatching { AppDependencies.repo.onPushToken(token) }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val title = message.notification?.title ?: "Помощь на дороге"
        val body = message.notification?.body ?: message.data["text"] ?: return
        val requestId = message.data["requestId"]
        // уведомление — в канал запросов; тап ведёт в приложение с requestId
        val intent = Intent(this, MainActivity::class.java).apply {
            if (requestId != null) putExtra("requestId", requestId)
            // SINGLE_TOP reuses the activity if it is already on top instead of stacking a new
            // copy.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Distinct request codes keep a separate PendingIntent per request. FLAG_UPDATE_CURRENT
        // refreshes the extras of an existing one.
        val pi = PendingIntent.getActivity(
            this, requestId?.hashCode() ?: 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notif = Notification.Builder(this, ElroVikApp.CHANNEL_REQUESTS)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        getSystemService(NotificationManager::class.java)!!
            .notify(requestId?.hashCode() ?: 2, notif)
    }
}
