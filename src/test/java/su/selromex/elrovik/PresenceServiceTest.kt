package su.selromex.elrovik

import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import su.selromex.elrovik.di.AppDependencies
import su.selromex.elrovik.model.DraftCreate
import su.selromex.elrovik.model.LatLon
import su.selromex.elrovik.model.PresenceMode
import su.selromex.elrovik.platform.PresenceService

/** The location stream: each fix becomes the user's presence, and a track point for the chosen helper. */
@RunWith(RobolectricTestRunner::class)
class PresenceServiceTest {
    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50)
        }
    }

    @Test fun streamedFixesGoToPresenceAndTheChosenHelpersTrack() {
        val requester = Stand.api(Stand.user("pres-requester"))
        val helperToken = Stand.user("pres-helper")
        // Far from Moscow, where the other tests' helpers are.
        val r = runBlocking {
            val d = requester.createDraft(DraftCreate("Сел аккумулятор, не заводится", lat = 55.03, lon = 82.92))
            requester.publish(d.id, null)
            Stand.api(helperToken).respond(d.id, null)
            requester.choose(d.id, requester.request(d.id).responses.single().id)
        }
        val helper = Stand.state.tx { userByLogin("pres-helper")!! }
        fun request() = Stand.state.tx { requests.getValue(r.id) }

        Stand.freshApp(helperToken) // location granted, GPS on
        AppDependencies.platform.startStream(120)
        val app = ApplicationProvider.getApplicationContext<Application>()
        Robolectric.buildService(PresenceService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        // A fix [afterS] seconds from now (the location manager holds back fixes closer than the interval).
        fun fix(p: LatLon, afterS: Long) = lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = p.lat; longitude = p.lon
            time = System.currentTimeMillis() + afterS * 1000; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() + afterS * 1_000_000_000
        })
        // No active request known yet: presence only.
        val a = LatLon(55.04, 82.93)
        fix(a, 0)
        waitFor { Stand.state.tx { helper.presence.point } == a }
        assertEquals(PresenceMode.STREAM, helper.presence.mode)
        assertEquals(120, helper.presence.intervalSec)
        assertEquals(0, request().track.size)
        // As the chosen helper of the active request, the fix also goes into its track.
        runBlocking { AppDependencies.repo.refreshActive() }
        val b = LatLon(55.035, 82.925)
        fix(b, 120)
        waitFor { request().track.size == 1 }
        assertEquals(b, request().track.single().let { LatLon(it.lat, it.lon) })
        assertEquals(b, helper.presence.point)
    }
}
