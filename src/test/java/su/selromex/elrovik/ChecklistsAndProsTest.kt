/*
 * Each test starts a fresh signed-in app, opens a screen from the profile tab and checks it
 * through Compose semantics under Robolectric. The checklist test reads the expected titles and
 * steps from the stand's knowledge state, so the check does not depend on fixed wording. The pros
 * tests go through the lazy list with listed, pick a failure type with filterBy, and check a call
 * through Robolectric's record of started activities. The last test stops the backend around the
 * first load, so that load fails before later ones run.
 */
package su.selromex.elrovik

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import su.selromex.elrovik.server.Backend

/** Jobs 20–21: checklists and finding a professional, both reached from the profile. */
@RunWith(RobolectricTestRunner::class)
class ChecklistsAndProsTest {
    /**
     * AppRule drives the Compose UI; every helper below (waitText, node, has, waitFor) goes
     * through it.
     */
    @get:Rule val rule = AppRule()

    /**
     * The helper signs the login in on a fresh app and opens the profile tab. It then scrolls to
     * the named profile button and taps it, because the button may be below the fold.
     */
    private fun openFromProfile(login: String, button: String) {
        Stand.freshApp(Stand.user(login))
        Stand.launch()
        rule.waitText("Профиль").performClick()
        rule.waitText(button).performScrollTo().performClick()
    }

    @Test fun checklistsShowTheirStepsOnTap() {
        openFromProfile("check-1", "Чек-листы")
        // Both checklists are looked up by code in the stand's data; first throws if either code
        // is missing, which fails the test before any UI check.
        val (tyre, battery) = Stand.state.knowledge.checklists.let { c -> c.first { it.code == "flat_tyre" } to c.first { it.code == "battery" } }
        rule.waitText(tyre.title)
        // Steps render as "n. step" and stay hidden until the title is tapped, so the first step
        // must be absent here.
        assertFalse(rule.has("1. " + tyre.steps[0]))
        rule.node(tyre.title).performClick()
        rule.waitText("1. " + tyre.steps[0])
        // The last step carries the list's size as its number; for a five-step list this is "5. "
        // plus the last step.
        rule.waitText("${tyre.steps.size}. " + tyre.steps.last())
        // Opening one checklist must not open another.
        assertFalse(rule.has("1. " + battery.steps[0]))
        rule.node(battery.title).performScrollTo().performClick()
        rule.waitText("1. " + battery.steps[0])
    }

    /** The lazy list of pros: a card counts as listed once scrolling finds it. */
    private fun listed(name: String) = runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(name, substring = true)) }.isSuccess

    /**
     * The helper opens the failure-type selector and picks one option from it.
     */
    private fun filterBy(title: String) {
        rule.node("Тип поломки").performScrollTo().performClick()
        // onNode fails unless exactly one node matches, so adding the click action narrows an
        // exact-text match to the tappable option.
        rule.onNode(hasText(title) and hasClickAction()).performScrollTo().performClick()
    }

    @Test fun prosNearbyFilteredByFailureAndCalled() {
        openFromProfile("pros-1", "Профессионалы рядом")
        // The list node is fetched once and reused later to scroll to the card with the phone
        // number.
        val list = rule.onNode(hasScrollToIndexAction())
        rule.waitFor { listed("Эвакуатор «Тянем-потянем»") }
        assertTrue(listed("Выездной шиномонтаж «Колесо к вам»"))
        filterBy("Сел аккумулятор")
        // Both halves sit in one waitFor because the filtered list reloads asynchronously; a card
        // can still be listed for a moment after the filter is chosen.
        rule.waitFor { listed("Автоэлектрик Сергей") && !listed("Выездной шиномонтаж «Колесо к вам»") }
        assertTrue(listed("Техпомощь «Дорожный ангел»"))
        assertFalse(listed("Эвакуатор «Тянем-потянем»"))

        // Lazy lists compose only what is near the viewport, so the card is scrolled into view
        // first. Otherwise node() could not find its call button.
        list.performScrollToNode(hasText("+7 900 000-10-03", substring = true))
        rule.node("📞  Позвонить · +7 900 000-10-03").performClick()
        // The shadow application records activities that were started, and nextStartedActivity
        // returns the latest one, here the dialer intent from the call button.
        val dial = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, dial.action)
        // The tel: URI keeps the number exactly as shown on the card, spaces included.
        assertEquals("tel:+7 900 000-10-03", dial.dataString)
    }

    @Test fun aFailedSearchLeavesNoErrorBesideTheNextOne() {
        Stand.freshApp(Stand.user("pros-2"))
        Stand.launch()
        rule.waitText("Профиль").performClick()
        // With the backend stopped, opening the pros screen has to fail with the network message.
        // The finally block restarts the backend even if the wait fails, so the filter search
        // below and later tests still have a backend.
        Backend.stop()
        try {
            rule.waitText("Профессионалы рядом").performScrollTo().performClick()
            rule.waitText("Нет сети. Проверьте соединение")
        } finally { Backend.start() }
        // The new filter runs a search against the restarted backend.
        filterBy("Сел аккумулятор")
        rule.waitFor { listed("Автоэлектрик Сергей") }
        // The list goes back to its first item, so rule.has checks the head of the list and not
        // only what the earlier scroll left on screen.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        assertFalse(rule.has("Нет сети. Проверьте соединение"))
    }
}
