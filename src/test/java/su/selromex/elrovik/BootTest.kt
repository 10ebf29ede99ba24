/*
 * Covers boot. A known saved token leads to the map with version, profile, knowledge and events
 * loaded. A rejected token falls back to test sign-in and clears the stored token. An unreachable
 * backend shows Retry and keeps the token. A night configuration gives the dark palette. The first
 * three run MainActivity through Stand, and the colour test composes ElroVikTheme alone in a bare
 * ComponentActivity.
 */
package su.selromex.elrovik

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import su.selromex.elrovik.di.AppDependencies
import su.selromex.elrovik.server.Backend
import su.selromex.elrovik.ui.theme.DefaultThemeColors
import su.selromex.elrovik.ui.theme.ElroVikTheme

/** Job 1: boot and restore the session. */
@RunWith(RobolectricTestRunner::class)
class BootTest {
    /**
     * AppRule closes the activities each test launched and lets lifecycle calls pass on any
     * thread.
     */
    @get:Rule val rule = AppRule()

    @Test fun savedTokenRestoresTheSessionAndLoadsItsState() {
        val token = Stand.user("boot-ok")
        Stand.freshApp(token)
        Stand.launch()
        rule.waitText("Карта")
        val repo = AppDependencies.repo
        // The map text alone does not prove that knowledge and events have arrived, so the test
        // waits for both.
        rule.waitFor { repo.knowledge.value != null && repo.events.value != null }
        assertEquals("test", repo.version.value?.env)
        assertEquals("boot-ok", repo.me.value?.displayName)
    }

    @Test fun a401ForgetsTheSavedToken() {
        // The backend does not know this token, so the first authenticated call during boot gets a
        // 401.
        Stand.freshApp("no-such-token")
        Stand.launch()
        rule.waitText("Тестовый вход")
        assertNull(AppDependencies.platform.savedToken)
    }

    @Test fun unreachableBackendShowsOfflineAndRetryBoots() {
        val token = Stand.user("boot-offline")
        Stand.freshApp(token)
        // The backend stops before launch, so the boot calls fail as network errors. The finally
        // block restarts it even if the wait times out, so later tests still have a backend.
        Backend.stop()
        try {
            Stand.launch()
            rule.waitText("Повторить")
        } finally { Backend.start() }
        rule.node("Повторить").performClick()
        rule.waitText("Карта")
        // A network failure, unlike a 401, leaves the saved token in place, so Retry restores the
        // same session.
        assertEquals(token, AppDependencies.platform.savedToken)
    }

    @Config(qualifiers = "night")
    @Test fun aDarkPhoneSettingGivesTheDarkColours() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        lateinit var scheme: ColorScheme
        activity.setContent { ElroVikTheme { scheme = MaterialTheme.colorScheme } }
        // Idling the main looper runs the composition, so scheme is assigned before the assertion
        // reads it.
        shadowOf(Looper.getMainLooper()).idle()
        val dark = listOf(DefaultThemeColors.darkPrimary, DefaultThemeColors.darkSecondary, DefaultThemeColors.darkOutline)
        // The dark colours are stored as hex strings, and parseColor turns them into ARGB values
        // to compare with the scheme's primary, secondary and outline.
        assertEquals(dark.map { Color(android.graphics.Color.parseColor(it)) }, listOf(scheme.primary, scheme.secondary, scheme.outline))
    }
}
