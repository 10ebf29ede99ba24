/*
 * Drives the push service directly with hand-built messages under Robolectric and reads what it
 * posted through the shadow notification manager. The three messages run in order on one service,
 * and the final count of two depends on all of them: one with a notification and a requestId, one
 * with data only, and one with nothing to show.
 */
package su.selromex.elrovik

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage
import su.selromex.elrovik.platform.PushService
import ru.rustore.sdk.pushclient.messaging.model.Notification as PushNotification

/** A push message becomes a notification that opens the app on its request. */
@RunWith(RobolectricTestRunner::class)
class PushServiceTest {
    @Test fun messagesBecomeNotificationsThatOpenTheRequest() {
        // setupService creates the service and runs onCreate, so onMessageReceived can be called
        // on it as the platform would.
        val service = Robolectric.setupService(PushService::class.java)
        val nm = shadowOf(service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        service.onMessageReceived(RemoteMessage(PushNotification("Нужна помощь", "Сел аккумулятор"), mapOf("requestId" to "17")))
        // The notification's id is the requestId's hashCode, 1574 for "17"; a lookup under any
        // other id would return null and fail the title check.
        val n = nm.getNotification("17".hashCode())
        assertEquals("Нужна помощь", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Сел аккумулятор", n.extras.getString(Notification.EXTRA_TEXT))
        // savedIntent is the Intent wrapped by the content PendingIntent, so these checks see what
        // a tap on the notification would start.
        val opens = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opens.component?.className)
        assertEquals("17", opens.getStringExtra("requestId"))
        // Data only: the text from data["text"], the app's name as title, no request to open.
        service.onMessageReceived(RemoteMessage(data = mapOf("text" to "Заявка закрыта")))
        val d = nm.getNotification(2)
        assertEquals("Помощь на дороге", d.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Заявка закрыта", d.extras.getString(Notification.EXTRA_TEXT))
        assertNull(shadowOf(d.contentIntent).savedIntent.getStringExtra("requestId"))
        // Nothing to show: no notification.
        service.onMessageReceived(RemoteMessage(data = mapOf("requestId" to "18")))
        assertEquals(2, nm.allNotifications.size)
    }
}
