package su.selromex.elrovik

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import com.vk.id.VKID
import org.maplibre.android.MapLibre
import ru.rustore.sdk.pushclient.RuStorePushClient
import ru.rustore.sdk.pushclient.common.logger.DefaultLogger
import su.selromex.elrovik.di.AppDependencies
import su.selromex.elrovik.platform.AndroidPlatform

class ElroVikApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Set before anything else runs: MainActivity casts this to AndroidPlatform and would
        // crash if it were unset or another type.
        AppDependencies.platform = AndroidPlatform(this)

        // MapLibre requires a one-time init before any MapView is created.
        MapLibre.getInstance(this)

        // VK ID SDK; init failures are ignored.
        runCatching { VKID.init(this) }

        // RuStore Push SDK (optional). Skipped when no project id is configured.
        if (BuildInfo.RUSTORE_PROJECT_ID.isNotBlank()) {
            runCatching { RuStorePushClient.init(this, BuildInfo.RUSTORE_PROJECT_ID, DefaultLogger()) }
        }

        val nm = getSystemService(NotificationManager::class.java)!!
        // Low importance keeps the ongoing position broadcast quiet; nearby requests get high
        // importance so they alert.
        nm.createNotificationChannel(NotificationChannel(CHANNEL_PRESENCE, "Трансляция положения", NotificationManager.IMPORTANCE_LOW))
        nm.createNotificationChannel(NotificationChannel(CHANNEL_REQUESTS, "Заявки рядом", NotificationManager.IMPORTANCE_HIGH))
    }

    /**
     * Notifications refer to these ids; renaming one creates a new channel and leaves the old one
     * behind.
     */
    companion object { const val CHANNEL_PRESENCE = "presence"; const val CHANNEL_REQUESTS = "requests" }
}
