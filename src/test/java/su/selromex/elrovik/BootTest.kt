package su.selromex.elrovik

import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import su.selromex.elrovik.di.AppDependencies
import su.selromex.elrovik.server.Backend

/** Job 1: boot and restore the session. */
@RunWith(RobolectricTestRunner::class)
class BootTest {
    @get:Rule val rule = AppRule()

    @Test fun savedTokenRestoresTheSessionAndLoadsItsState() {
        val token = Stand.user("boot-ok")
        Stand.freshApp(token)
        Stand.launch()
        rule.waitText("Карта")
        val repo = AppDependencies.repo
        rule.waitFor { repo.knowledge.value != null && repo.events.value != null }
        assertEquals("test", repo.version.value?.env)
        assertEquals("boot-ok", repo.me.value?.displayName)
    }

    @Test fun a401ForgetsTheSavedToken() {
        Stand.freshApp("no-such-token")
        Stand.launch()
        rule.waitText("Тестовый вход")
        assertNull(AppDependencies.platform.savedToken)
    }

    @Test fun unreachableBackendShowsOfflineAndRetryBoots() {
        val token = Stand.user("boot-offline")
        Stand.freshApp(token)
        Backend.stop()
        try {
            Stand.launch()
            rule.waitText("Повторить")
        } finally { Backend.start() }
        rule.node("Повторить").performClick()
        rule.waitText("Карта")
        assertEquals(token, AppDependencies.platform.savedToken)
    }
}
