/*
 * The tests drive the real MapLibre view under Robolectric and read its state: camera target and
 * zoom, and the features in named GeoJSON sources (requests, helpers, pois, target). The current
 * activity is kept in a field and found again after each relaunch, and shownMap walks the view
 * tree to the visible MapView. Location comes from fixes simulated on the shadow LocationManager,
 * and permissions are granted or denied on the shadow application. The last test swaps in a
 * platform whose position lookup throws.
 */
package su.selromex.elrovik

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Point
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import su.selromex.elrovik.model.DraftCreate
import su.selromex.elrovik.model.LatLon
import su.selromex.elrovik.model.PresenceMode
import su.selromex.elrovik.model.PresenceUpdate
import su.selromex.elrovik.di.AppDependencies
import su.selromex.elrovik.platform.PlatformServices
import kotlin.math.abs

/** Job 6: the map around me; job 7: picking a point on the map. */
@RunWith(RobolectricTestRunner::class)
class MapTest {
    @get:Rule val rule = AppRule()

    /**
     * The activity is set from scenario.onActivity before shownMap is used, and set again after a
     * relaunch.
     */
    private lateinit var activity: Activity

    /** The app the test runs now. */
    private lateinit var scenario: ActivityScenario<MainActivity>


    /**
     * The search is depth-first and returns the first MapView under the given view, or null if
     * there is none.
     */
    private fun find(v: View): MapView? = v as? MapView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    /** The map view on screen and its map. */
    private fun shownMap(): Pair<MapView, MapLibreMap> {
        // The !! fails the test if no map is on screen.
        val view = find(activity.window.decorView)!!
        lateinit var map: MapLibreMap
        // The return relies on getMapAsync calling back before map is read; otherwise reading the
        // lateinit throws.
        view.getMapAsync { map = it }
        return view to map
    }

    /**
     * The helper gives the features of a GeoJSON source in the current style, or an empty list if
     * the style, source or data is missing.
     */
    private fun MapLibreMap.features(source: String) = style?.getSourceAs<GeoJsonSource>(source)?.data?.features().orEmpty()

    /**
     * Two points count as the same within 1e-6 degrees, about 0.1 m of latitude.
     */
    private fun near(a: LatLng?, b: LatLon) = a != null && abs(a.latitude - b.lat) < 1e-6 && abs(a.longitude - b.lon) < 1e-6

    /**
     * The helper publishes a request at p with no reward and returns its id.
     */
    private fun published(login: String, p: LatLon, text: String): Long = runBlocking {
        val api = Stand.api(Stand.user(login))
        api.publish(api.createDraft(DraftCreate(text, lat = p.lat, lon = p.lon)).id, null).id
    }

    private fun fix(p: LatLon) {
        val lm = ApplicationProvider.getApplicationContext<Application>().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The GPS provider is enabled first, so the simulated fix is served.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // The fix is stamped with the current time.
            latitude = p.lat; longitude = p.lon; time = System.currentTimeMillis()
        })
    }

    /** Closes the app and starts it again with location not granted. */
    private fun relaunchWithoutLocation() {
        // The old activity is closed before permissions change; the new launch then starts without
        // them.
        scenario.close()
        shadowOf(ApplicationProvider.getApplicationContext<Application>())
            .denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        scenario = Stand.launch()
    }

    @Test fun nearbyLayersCameraPromptAndARequestTap() {
        val r1 = published("map-req-1", LatLon(55.7610, 37.6300), "Пробил колесо у Пушкинской (map-1)")
        val r2 = published("map-req-2", LatLon(55.7500, 37.6050), "Кончился бензин у Кремля (map-2)")
        val helperAt = LatLon(55.7530, 37.6100)
        runBlocking { Stand.api(Stand.user("map-helper")).putPresence(PresenceUpdate(PresenceMode.HERE, helperAt.lat, helperAt.lon)) }
        // With at = null the app starts without location access, and the prompt shows, as the next
        // lines check.
        Stand.freshApp(Stand.user("map-me"), at = null)
        scenario = Stand.launch()

        // Location not granted: the prompt shows, and the markers load around the default centre.
        rule.waitText("Геолокация нужна", substring = true)
        scenario.onActivity { activity = it }
        val (view, map) = shownMap()
        // Markers carry the request id as a number property. Both published requests must load
        // around the default centre.
        rule.waitFor { map.features("requests").map { it.getNumberProperty("id").toLong() }.containsAll(listOf(r1, r2)) }
        // The helper marker need only lie within 0.004° of latitude and 0.007° of longitude of the
        // reported point.
        assertTrue(map.features("helpers").any { (it.geometry() as Point).let { p -> abs(p.latitude() - helperAt.lat) < 0.004 && abs(p.longitude() - helperAt.lon) < 0.007 } })

        // Allow: the system prompt is answered granted, the map flies to the fix.
        val gps = LatLon(55.7580, 37.6200)
        // The fix is in place before allowing, so the map has somewhere to fly.
        fix(gps)
        rule.node("Разрешить").performClick()
        // Robolectric records the permission request instead of showing a dialog, so the test
        // waits for it.
        rule.waitFor { shadowOf(activity).lastRequestedPermission != null }
        val asked = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in asked.requestedPermissions)
        // Granting on the shadow application makes later permission checks pass.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(*asked.requestedPermissions)
        // The result is sent to the activity by hand, all permissions granted, as the system would
        // after the user agreed.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        rule.waitFor { near(map.cameraPosition.target, gps) }
        // The map flies to the fix at zoom 14.
        assertEquals(14.0, map.cameraPosition.zoom, 0.0)
        assertTrue(!rule.has("Геолокация нужна", substring = true))

        // Zoom in and out.
        rule.onNodeWithContentDescription("Приблизить").performClick()
        // Each zoom button moves one step: 14 becomes 15, and two steps out give 13.
        rule.waitFor { map.cameraPosition.zoom == 15.0 }
        rule.onNodeWithContentDescription("Отдалить").performClick()
        rule.onNodeWithContentDescription("Отдалить").performClick()
        rule.waitFor { map.cameraPosition.zoom == 13.0 }

        // POI layers: each chip adds its kind, a second tap takes it off again.
        fun kinds() = map.features("pois").map { it.getStringProperty("kind") }.toSet()
        rule.node("АЗС").performClick()
        rule.waitFor { kinds() == setOf("fuel") }
        rule.node("Шиномонтаж").performClick()
        rule.waitFor { kinds() == setOf("fuel", "tyres") }
        rule.node("АЗС").performClick()
        rule.waitFor { kinds() == setOf("tyres") }

        // Locate: the camera goes to the new fix at street zoom.
        val there = LatLon(55.7612, 37.6290)
        fix(there)
        rule.onNodeWithContentDescription("Моё положение").performClick()
        rule.waitFor { near(map.cameraPosition.target, there) }
        // Locate returns to zoom 14 even after the manual zoom.
        assertEquals(14.0, map.cameraPosition.zoom, 0.0)

        // A tap on the first request's marker opens its helper card.
        val marker = map.features("requests").first { it.getNumberProperty("id").toLong() == r1 }.geometry() as Point
        // The marker's coordinates become a screen point, so a touch can hit it.
        val at = map.projection.toScreenLocation(LatLng(marker.latitude(), marker.longitude()))
        val t = SystemClock.uptimeMillis()
        // A down and an up 50 ms apart at the same point make a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at.x, at.y, 0))
        rule.waitText("Пробил колесо у Пушкинской (map-1)")

        // Later: a new start without the permission shows the prompt again; "later" only hides it.
        relaunchWithoutLocation()
        rule.waitText("Не сейчас").performClick()
        rule.waitGone("Не сейчас")
        // "Не сейчас" only hides the prompt and asks for no permission.
        scenario.onActivity { assertNull(shadowOf(it).lastRequestedPermission) }
    }

    @Test fun pickedPointGoesBackToTheDraftThatAsked() {
        val token = Stand.user("pick-me")
        // The draft is at MOSCOW while the device fix is elsewhere, so the picker must open at the
        // draft's point, not the fix.
        val draft = runBlocking { Stand.api(token).createDraft(DraftCreate("Сел аккумулятор, не заводится", lat = MOSCOW.lat, lon = MOSCOW.lon)) }
        val gps = LatLon(55.7600, 37.6250)
        Stand.freshApp(token, at = gps)
        scenario = Stand.launch()
        rule.waitText("SOS").performClick()
        rule.waitText("Изменить точку").performScrollTo().performClick()
        rule.waitText("Укажите точку на карте")
        // waitForIdle lets the picker's map view be laid out before it is looked up.
        rule.waitForIdle()
        scenario.onActivity { activity = it }
        val (view, map) = shownMap()
        assertTrue(near(map.cameraPosition.target, MOSCOW))

        // The GPS button brings the map to the fix, a drag moves it on from there.
        rule.node("Моё положение по GPS").performClick()
        rule.waitFor { near(map.cameraPosition.target, gps) }
        // The drag starts at the view's centre.
        val (x, y) = view.width / 2f to view.height / 2f
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        (1..5).forEach { view.dispatchTouchEvent(MotionEvent.obtain(t, t + it * 20, MotionEvent.ACTION_MOVE, x - it * 20, y - it * 12, 0)) }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x - 100, y - 60, 0))
        val picked = map.cameraPosition.target!!
        // Dragging the map up and left brings the camera target south and east of the fix.
        assertTrue(picked.latitude < gps.lat && picked.longitude > gps.lon)
        rule.node("Готово").performClick()

        // Back on the draft: the backend holds the picked point and the mini-map marks it.
        rule.waitFor { Stand.state.tx { requests.getValue(draft.id).point }.let { near(LatLng(it.lat, it.lon), LatLon(picked.latitude, picked.longitude)) } }
        rule.waitText("Изменить точку")
        rule.waitForIdle()
        // Back on the draft, the map found is the draft's mini-map, not the picker's.
        val mini = shownMap().second
        // The mini-map's target source must hold a single point at the picked position.
        rule.waitFor { (mini.features("target").singleOrNull()?.geometry() as? Point)?.let { near(LatLng(it.latitude(), it.longitude()), LatLon(picked.latitude, picked.longitude)) } == true }
    }

    @Test fun aLocationLookupThatThrowsFallsBackToTheDefaultCentre() {
        val r = published("map-req-3", LatLon(55.7540, 37.6200), "Сел аккумулятор у Манежа (map-3)")
        // The wrapper delegates everything to the real platform and changes only currentPosition,
        // which throws.
        val failing = object : PlatformServices by AppDependencies.platform {
            override suspend fun currentPosition(): LatLon? = throw IllegalStateException("no location service")
        }
        // Allowed: the first load asks for a fix, which throws.
        Stand.freshApp(Stand.user("map-throw"), platform = failing)
        scenario = Stand.launch()
        rule.waitText("Карта")
        scenario.onActivity { activity = it }
        val map = shownMap().second
        // Even though the position lookup throws, requests still load around the default centre.
        rule.waitFor { map.features("requests").any { it.getNumberProperty("id").toLong() == r } }

        // Not allowed: the prompt's allow asks twice, and both throw.
        relaunchWithoutLocation()
        // Tapping allow makes both position lookups throw; the prompt must still go away.
        rule.waitText("Разрешить").performClick()
        rule.waitGone("Разрешить")
        rule.waitText("Рядом ждут помощи", substring = true)
        // The screen stays on the map and shows its request text rather than an error.
        assertTrue(rule.has("Карта"))
    }
}
