/*
 * Drives the requester's screen for a published request under Robolectric through the Compose test
 * rule, and reads the stand's server state directly after each UI step to check what it changed.
 * `published` creates and publishes a request through the app's API client, and
 * `startedActivities` drains the activities started so far so that the share and call intents can
 * be found. The first test runs one request through extending, calling pros, asking the assistant,
 * sharing, choosing a helper, calling, unchoosing and cancelling. These steps run in that order
 * because each one depends on the state the previous one left. The second test completes a request
 * that has a reward and leaves a review.
 */
package su.selromex.elrovik

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import su.selromex.elrovik.model.DraftCreate
import su.selromex.elrovik.model.MePatch
import su.selromex.elrovik.model.Outcome
import su.selromex.elrovik.model.RequestDto
import su.selromex.elrovik.model.RequestState
import su.selromex.elrovik.model.ResponseStatus

/** A request of [token]'s user, published near Moscow through the app's own API client. */
internal fun published(token: String, description: String, reward: Int? = null): RequestDto = runBlocking {
    // The draft is placed 0.01 degrees of latitude north of MOSCOW and is published at once; a
    // null reward passes no reward to publish.
    val api = Stand.api(token)
    api.publish(api.createDraft(DraftCreate(description, lat = MOSCOW.lat + 0.01, lon = MOSCOW.lon)).id, reward)
}

/** The activities the app has started since the last call, oldest first. */
internal fun startedActivities(): List<Intent> =
    generateSequence { shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity }.toList()

/** Job 10: follow my request as the requester. */
@RunWith(RobolectricTestRunner::class)
class MyRequestTest {
    @get:Rule val rule = AppRule()

    // Excludes nodes inside dialogs, so a label that also appears on a confirmation dialog's
    // button (as with the unchoose and cancel steps) resolves to the screen's button and not the
    // dialog's.
    private fun button(text: String) = rule.onNode(hasText(text) and hasClickAction() and !hasAnyAncestor(isDialog()))
    // The counterpart of button: matches only inside a dialog, and does not require a click
    // action.
    private fun dialogButton(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))
    // Reads the request straight from the stand's state; getValue throws if the id is not there.
    private fun request(id: Long) = Stand.state.tx { requests.getValue(id) }

    @Test fun followChooseUnchooseExtendProsAskShareAndCancel() {
        val me = Stand.user("t3-req-a")
        val helper = Stand.user("t3-helper-a")
        // Gives the helper a known phone, so the call step later can look for exactly
        // "tel:+79001112233".
        runBlocking { Stand.api(helper).patchMe(MePatch(phone = "+79001112233")) }
        val r = published(me, "Сел аккумулятор, нужен прикуриватель")
        // Published ten minutes ago and near its end: extending and calling pros are due.
        Stand.state.tx { requests.getValue(r.id).run { publishedAt = now().minusSeconds(600); expiresAt = now().plusSeconds(120) } }
        Stand.freshApp(me)
        Stand.launch()
        rule.waitText("Моя заявка").performClick()
        // Waiting for this substring confirms that the request screen opened and the request is
        // still searching.
        rule.waitText("Ищем до", substring = true)

        // The expiry before extending; for example, an old expiry of now+120 s must become at
        // least now+3720 s after the click.
        val oldExpiry = request(r.id).expiresAt!!
        button("Ещё актуально").performScrollTo().performClick()
        rule.waitGone("Ещё актуально")
        assertTrue(request(r.id).expiresAt!! >= oldExpiry.plusSeconds(3600))

        button("Позвать профессионалов").performScrollTo().performClick()
        rule.waitText("Профессионалы рядом")
        val pros = request(r.id).pros
        assertTrue(request(r.id).prosCalled && pros.isNotEmpty())
        // The first pro stored on the request must be the one listed on screen.
        rule.waitText(pros.first().name)

        // The assistant's input field is found by its placeholder text, since the screen has other
        // text fields.
        rule.onNode(hasSetTextAction() and hasText("Спросите, что делать")).performScrollTo().performTextInput("Что сделать, пока жду?")
        button("→").performClick()
        rule.waitText("Вы: Что сделать, пока жду?")
        // The dialog must end with the user's question followed by the assistant's reply.
        assertEquals(listOf("user", "assistant"), request(r.id).dialog.takeLast(2).map { it.role })

        // Drains the activities started earlier, so that the polls below only see what the share
        // and call buttons start.
        startedActivities()
        button("Поделиться").performScrollTo().performClick()
        // The share token is created on the server first; the chooser's wrapped text must then end
        // with the link built from Stand.url and that token.
        rule.waitFor { request(r.id).shareToken != null }
        // Each poll drains the started activities, so the chooser intent has to match on the poll
        // that picks it up.
        rule.waitFor { startedActivities().any { it.action == Intent.ACTION_CHOOSER &&
            @Suppress("DEPRECATION") (it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
                .endsWith("${Stand.url}/r/${request(r.id).shareToken}") } }

        // A helper responds: the response shows, the requester chooses them.
        runBlocking { Stand.api(helper).respond(r.id, "Еду, есть провода") }
        // The helper's response text is shown in guillemets on the requester's screen.
        rule.waitText("«Еду, есть провода»")
        button("Выбрать").performScrollTo().performClick()
        rule.waitText("Код встречи")
        val chosen = request(r.id)
        assertEquals(RequestState.CHOSEN, chosen.state)
        assertEquals(Stand.state.tx { userByLogin("t3-helper-a")!!.id }, chosen.chosen?.helperId)
        // The meeting code shown on screen must be the one stored on the request.
        rule.waitText(chosen.meetCode!!)
        rule.waitText("Контакты помощника")
        button("Позвонить").performScrollTo().performClick()
        // Calling must start an intent whose data is a tel: URI with the phone set at the start of
        // the test.
        rule.waitFor { startedActivities().any { it.dataString == "tel:+79001112233" } }

        // Unchoose: the request searches again, the helper's response is turned down.
        button("Помощник не едет — искать другого").performScrollTo().performClick()
        // The first click only opens the confirmation; the dialog's button with the same label
        // carries out the unchoose.
        dialogButton("Помощник не едет — искать другого").performClick()
        rule.waitGone("Код встречи")
        assertEquals(RequestState.OPEN, request(r.id).state)
        assertNull(request(r.id).meetCode)
        // Unchoosing rejects the only response, and the request goes back to OPEN with no meeting
        // code.
        assertEquals(ResponseStatus.REJECTED, request(r.id).responses.single().status)

        // Cancel with a reason.
        button("Помогли мимо системы").performScrollTo().performClick()
        button("Отменить заявку").performScrollTo().performClick()
        dialogButton("Отменить заявку").performClick()
        rule.waitText("Отменена")
        assertEquals(RequestState.CANCELLED, request(r.id).state)
        assertEquals("outside", request(r.id).cancelReason)
        // The closed request's line joins the reward part with the reason label; with no reward it
        // reads "бесплатно", whereas the 500 reward in the next test shows as "500 ₽".
        rule.waitText("бесплатно · Помогли мимо системы")
    }

    @Test fun completeAndReview() {
        val me = Stand.user("t3-req-b")
        val helper = Stand.api(Stand.user("t3-helper-b"))
        // A reward of 500 is set so that the closed line later shows "500 ₽ · Помогли".
        val r = published(me, "Пробил колесо, нет домкрата", reward = 500)
        Stand.freshApp(me)
        Stand.launch()
        rule.waitText("Моя заявка").performClick()
        // A null text gives a response without a message; the requester's screen still offers to
        // choose the helper.
        runBlocking { helper.respond(r.id, null) }
        rule.waitText("Выбрать")
        button("Выбрать").performScrollTo().performClick()
        rule.waitText("Код встречи")
        // The helper confirms the meeting with the code and finishes first.
        runBlocking { helper.confirmCode(r.id, request(r.id).meetCode!!); helper.complete(r.id, "helped") }
        rule.waitText("Встреча подтверждена")
        button("Помогли").performScrollTo().performClick()
        rule.waitText("500 ₽ · Помогли")
        assertEquals(RequestState.DONE, request(r.id).state)
        assertEquals(Outcome.HELPED, request(r.id).outcome)

        // Index 3 of the clickable stars is the fourth one, which gives the score of 4 asserted
        // below.
        rule.onAllNodes(hasText("★") and hasClickAction())[3].performScrollTo().performClick()
        rule.onNode(hasSetTextAction() and hasText("Комментарий — необязательно")).performScrollTo().performTextInput("Быстро приехал")
        button("Отправить отзыв").performScrollTo().performClick()
        rule.waitGone("Отправить отзыв")
        // Exactly one review must exist on the request after sending.
        val review = request(r.id).reviews.values.single()
        assertEquals(4, review.score)
        assertEquals("Быстро приехал", review.text)
    }
}
