package su.selromex.elrovik

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import su.selromex.elrovik.api.ElroVikApi
import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.di.AppDependencies
import su.selromex.elrovik.model.ClientKind
import su.selromex.elrovik.model.LatLon
import su.selromex.elrovik.model.MePatch
import su.selromex.elrovik.model.VehicleDto
import su.selromex.elrovik.platform.PlatformServices
import su.selromex.elrovik.server.Backend
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

/** Moscow centre: the backend's places and the tests' positions lie around it. */
val MOSCOW = LatLon(55.7558, 37.6173)

/**
 * What the tests share: the backend replacement (started once per JVM, the app's API setting points
 * at it), users made through the app's own API client, and a fresh app per test.
 */
object Stand {
    val url: String by lazy { Backend.start().also { System.setProperty("elrovik.api", it) } }
    val state get() = Backend.state

    fun api(token: String?) = ElroVikApi(url) { token }

    /** Signs [login] in with the stand secret; with [ready] it also gives consent and a car. */
    fun user(login: String, ready: Boolean = true): String = runBlocking {
        val token = api(null).authTest(login, "stand", ClientKind.ANDROID).token!!
        if (ready) {
            api(token).patchMe(MePatch(null, null, true))
            api(token).addVehicle(VehicleDto("Лада", "Веста", "белый", "А123ВС77"))
        }
        token
    }

    /**
     * Robolectric makes a new Application per test but keeps app singletons for the whole run: give
     * AppDependencies a new Repo over the new platform (or [platform]), as a new process would have,
     * and stop the old one's event loop.
     */
    fun freshApp(token: String? = null, at: LatLon? = MOSCOW, platform: PlatformServices = AppDependencies.platform) {
        url
        val lazy = AppDependencies::class.java.getDeclaredField("repo\$delegate").apply { isAccessible = true }.get(null)
        val value = lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }
        (value.get(lazy) as? Repo)?.let { old ->
            (Repo::class.java.getDeclaredField("scope").apply { isAccessible = true }.get(old) as CoroutineScope).cancel()
        }
        value.set(lazy, Repo(AppDependencies.api, platform))
        AppDependencies.platform.savedToken = token
        if (at != null) locateAt(at)
    }

    /** Grants location and puts a fresh GPS fix at [p]. */
    fun locateAt(p: LatLon) {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = p.lat; longitude = p.lon; time = System.currentTimeMillis()
        })
    }

    /** Holds the backend's state on another thread until the returned call: its answers wait meanwhile. */
    fun hold(): () -> Unit {
        val held = CountDownLatch(1)
        val release = CountDownLatch(1)
        thread { state.tx { held.countDown(); release.await() } }
        held.await()
        return { release.countDown() }
    }

    private val launched = mutableListOf<ActivityScenario<MainActivity>>()

    fun launch(intent: Intent? = null): ActivityScenario<MainActivity> =
        (if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch<MainActivity>(intent))
            .also { launched += it }

    fun closeLaunched() { launched.forEach { runCatching { it.close() } }; launched.clear() }
}

/**
 * The compose rule of every app test. The test rule runs the screens' coroutines on an unconfined
 * dispatcher, so one that resumes after a network call goes on on the network thread (in the app
 * it is back on the main thread): the lifecycle's main-thread check accepts any thread meanwhile.
 * Activities the test launched are closed after it, so its screens stop before the next test.
 */
class AppRule(private val compose: ComposeTestRule = createEmptyComposeRule()) : ComposeTestRule by compose {
    override fun apply(base: Statement, description: Description): Statement = compose.apply(object : Statement() {
        override fun evaluate() {
            ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
                override fun executeOnDiskIO(runnable: Runnable) = runnable.run()
                override fun postToMainThread(runnable: Runnable) = runnable.run()
                override fun isMainThread() = true
            })
            try { base.evaluate() } finally {
                Stand.closeLaunched()
                ArchTaskExecutor.getInstance().setDelegate(null)
            }
        }
    }, description)
}

/** Hands a later intent to the running activity, as the system does for a singleTop activity. */
fun ActivityScenario<MainActivity>.deliver(intent: Intent) = onActivity {
    MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }.invoke(it, intent)
}

/** How long a test waits for the app; generous, as a loaded CI machine is slow. */
const val TIMEOUT = 30_000L

fun ComposeTestRule.waitText(text: String, substring: Boolean = false, timeoutMs: Long = TIMEOUT): SemanticsNodeInteraction {
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
    return onAllNodesWithText(text, substring = substring)[0]
}

fun ComposeTestRule.waitGone(text: String, timeoutMs: Long = TIMEOUT) =
    waitUntil(timeoutMs) { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

/** Waits until [cond] holds, letting the main looper and compose run meanwhile. */
fun ComposeTestRule.waitFor(timeoutMs: Long = TIMEOUT, cond: () -> Boolean) = waitUntil(timeoutMs, cond)

fun ComposeTestRule.has(text: String, substring: Boolean = false) =
    onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.node(text: String) = onNodeWithText(text)

/** The text field labelled (or holding) [label]. */
fun ComposeTestRule.field(label: String, substring: Boolean = false): SemanticsNodeInteraction {
    val matcher = hasSetTextAction() and hasText(label, substring = substring)
    waitUntil(TIMEOUT) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    return onNode(matcher)
}

/** Taps a tile; its grid scrolls into view as a whole, as performScrollTo moves only the nearest scroller. */
fun ComposeTestRule.tile(label: String) {
    onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText(label))).performScrollTo()
    node(label).performClick()
}
