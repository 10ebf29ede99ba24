package su.selromex.elrovik

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import su.selromex.elrovik.model.DraftCreate
import su.selromex.elrovik.model.LatLon
import su.selromex.elrovik.model.PresenceMode
import su.selromex.elrovik.model.PresenceUpdate

/** Job 11: the helper inbox. */
@RunWith(RobolectricTestRunner::class)
class InboxTest {
    @get:Rule val rule = AppRule()


    /** Far from the other tests' places, so only this test's requests reach this helper. */
    private val here = LatLon(57.6261, 39.8845)

    private fun publish(login: String, text: String, reward: Int?) = runBlocking {
        val api = Stand.api(Stand.user(login))
        api.publish(api.createDraft(DraftCreate(text, lat = here.lat + 0.01, lon = here.lon + 0.01)).id, reward).id
    }

    /** The inbox tab's badge (drawn in the tab's icon, which the tab keeps out of its merged semantics). */
    private fun badge(count: String) = rule.onAllNodes(hasText(count) and hasAnyAncestor(
        SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab) and hasAnyDescendant(hasText("Заявки рядом"))
    ), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    @Test fun requestsDispatchedNearMeShowWithABadgeAndOpenTheirCard() {
        val token = Stand.user("inbox-me")
        runBlocking {
            Stand.api(token).putReadiness(listOf("flat_tyre", "battery"))
            Stand.api(token).putPresence(PresenceUpdate(PresenceMode.HERE, here.lat, here.lon))
        }
        publish("inbox-req-1", "Пробил колесо на трассе (inbox-1)", 700)
        Stand.freshApp(token, at = here)
        val scenario = Stand.launch()
        rule.waitFor { badge("1") }

        // A second request near me arrives while the app runs: the badge follows.
        publish("inbox-req-2", "Сел аккумулятор, нужно прикурить (inbox-2)", null)
        rule.waitFor { badge("2") }
        rule.node("Заявки рядом").performClick()
        rule.waitText("Спустило колесо")
        rule.waitText("Сел аккумулятор")
        rule.waitText("· 700 ₽", substring = true)
        rule.waitText("· бесплатно", substring = true)
        // Only the high-urgency one (a motorway was named) carries the urgency chip.
        assertEquals(1, rule.onAllNodes(hasText("Срочно")).fetchSemanticsNodes().size)

        rule.node("Спустило колесо").performClick()
        rule.waitText("Пробил колесо на трассе (inbox-1)")
    }
}
