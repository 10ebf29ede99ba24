/*
 * Runs a foreground location service that sends every received position, together with the chosen
 * interval, to the repository. start() passes the interval as an intent extra. onStartCommand
 * reads it, shows an ongoing notification and then calls subscribe, which registers one listener
 * with the GPS and network providers. The listener field is shared by subscribe and onDestroy: a
 * repeated start replaces the old registration, and destroying the service removes it. The
 * coroutine scope lives until onDestroy cancels it.
 */
package su.selromex.elrovik.platform

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import su.selromex.elrovik.ElroVikApp
import su.selromex.elrovik.MainActivity
import su.selromex.elrovik.R
import su.selromex.elrovik.di.AppDependencies
import su.selromex.elrovik.model.LatLon

/**
 * Foreground-сервис трансляции координат (тип location). Висит в шторке с
 * уведомлением «Трансляция положения каждые N мин» и отправляет каждую
 * полученную позицию на сервер.
 */
class PresenceService : Service() {
    /**
     * SupervisorJob keeps the scope alive if one streamPoint launch fails, so later points are
     * still sent.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var intervalSec = 300
    private var listener: LocationListener? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // With START_STICKY the system may restart the service with a null intent, and then the
        // default of 300 applies. Integer division in the text below shows 300 as 5 min, 90 as 1
        // min and anything under 60 as 0 min.
        intervalSec = intent?.getIntExtra(EXTRA_INTERVAL, 300) ?: 300
        val notif = Notification.Builder(this, ElroVikApp.CHANNEL_PRESENCE)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Помощь на дороге")
            .setContentText("Трансляция положения каждые ${intervalSec / 60} мин")
            .setContentIntent(
                PendingIntent.getActivity(
                    this, 0, Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            .setOngoing(true)
            .build()
        // From API 29 the overload that takes the foreground service type is used. Older versions
        // call the plain form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(1, notif)
        }
        subscribe()
        return START_STICKY
    }

    /** Слушаем обновления позиции раз в intervalSec и стримим каждую точку. */
    private fun subscribe() {
        val lm = getSystemService(LOCATION_SERVICE) as LocationManager
        // Drops the previous registration, so repeated start commands do not stack listeners.
        listener?.let { lm.removeUpdates(it) }
        val l = object : LocationListener {
            override fun onLocationChanged(loc: Location) {
                // Callbacks arrive on the main looper, so the network send is moved to the IO
                // scope.
                scope.launch {
                    AppDependencies.repo.streamPoint(LatLon(loc.latitude, loc.longitude), intervalSec)
                }
            }
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
            @Deprecated("")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        }
        listener = l
        // GPS и сетевой провайдер; недоступный провайдер пропускаем.
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            try {
                // minTime is in milliseconds, so 300 becomes 300000. minDistance 0 adds no
                // distance filter. Both providers feed the same listener, so more than one point
                // can arrive per interval. A provider that throws is skipped, and the other one is
                // still tried.
                lm.requestLocationUpdates(provider, intervalSec * 1000L, 0f, l, Looper.getMainLooper())
            } catch (_: Throwable) {
            }
        }
    }

    override fun onDestroy() {
        listener?.let {
            (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(it)
        }
        // Cancels any sends still in flight after the listener has been removed.
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_INTERVAL = "interval"
        fun start(ctx: Context, intervalSec: Int) {
            // startForegroundService requires the service to call startForeground soon afterwards,
            // which onStartCommand does.
            ctx.startForegroundService(Intent(ctx, PresenceService::class.java).putExtra(EXTRA_INTERVAL, intervalSec))
        }
        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, PresenceService::class.java))
        }
    }
}
