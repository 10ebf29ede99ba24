/*
 * The test has the requester's app open on "Моя заявка" while the helper acts only through the
 * API. Every helper action must show on screen without a reload, checked by waiting for text the
 * app can only get from the backend. The steps run in order: respond, be chosen, withdraw, respond
 * again, be chosen again, confirm the code, complete. Choosing and the requester's own completion
 * are done through the UI.
 */
package su.selromex.elrovik

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import su.selromex.elrovik.model.RequestState

/** Job 23: what the helper does shows on the requester's open request without a reload. */
@RunWith(RobolectricTestRunner::class)
class LiveRefreshTest {
    @get:Rule val rule = AppRule()

    @Test fun helpersResponseCancelledTripConfirmationAndCompletionShowOnTheOpenRequest() {
        val me = Stand.user("t3-live-req")
        val helper = Stand.api(Stand.user("t3-live-helper"))
        val r = published(me, "Перегрелся двигатель, пар из-под капота")
        // request() reads the stored request on each call.
        fun request() = Stand.state.tx { requests.getValue(r.id) }
        // The choose button is matched as clickable text and scrolled to, since it sits in the
        // response card.
        fun choose() = rule.onNode(hasText("Выбрать") and hasClickAction()).performScrollTo().performClick()
        Stand.freshApp(me)
        Stand.launch()
        rule.waitText("Моя заявка").performClick()
        // This empty state is what the screen shows before any response.
        rule.waitText("Пока никто не откликнулся. Ищем помощников рядом")

        runBlocking { helper.respond(r.id, "Есть вода и антифриз") }
        // The helper's comment shows in quotes on the response.
        rule.waitText("«Есть вода и антифриз»")
        choose()
        // The meeting code shows once a helper is chosen.
        rule.waitText("Код встречи")

        // The helper cancels the trip: the request is searching again.
        runBlocking { helper.withdraw(r.id) }
        // Withdrawing after being chosen cancels the trip, so the code disappears and the empty
        // state returns.
        rule.waitGone("Код встречи")
        rule.waitText("Пока никто не откликнулся. Ищем помощников рядом")

        runBlocking { helper.respond(r.id, "Всё-таки еду") }
        rule.waitText("«Всё-таки еду»")
        choose()
        rule.waitText("Код встречи")
        // The helper confirms with the code the stand issued, which moves the screen to the
        // confirmed state.
        runBlocking { helper.confirmCode(r.id, request().meetCode!!) }
        rule.waitText("Встреча подтверждена")

        // I complete first; the helper's completion closes the request and the review opens.
        rule.onNode(hasText("Помогли") and hasClickAction()).performScrollTo().performClick()
        rule.waitText("Вы отметили завершение — ждём подтверждения второй стороны")
        // The second completion closes the request, and the review prompt appears.
        runBlocking { helper.complete(r.id, "helped") }
        rule.waitText("Оставить отзыв")
        assertEquals(RequestState.DONE, request().state)
    }
}
