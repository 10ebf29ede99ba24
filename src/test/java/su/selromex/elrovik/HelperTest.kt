/*
 * The test plays a helper on one request while the owner acts through the API, and it checks each
 * step both on screen and in the stand's stored request. The helper opens the request from a link,
 * then responds, withdraws and responds again. Once chosen, the helper calls, cancels the trip and
 * gets chosen again. The helper then confirms the meeting code and uploads photos. Both sides
 * complete, and the helper sends a review. The step order matters, since each button only appears
 * in the state the previous step reached.
 */
package su.selromex.elrovik

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import su.selromex.elrovik.di.AppDependencies
import su.selromex.elrovik.model.MePatch
import su.selromex.elrovik.model.PhotoKind
import su.selromex.elrovik.model.RequestState
import su.selromex.elrovik.model.ResponseStatus
import java.io.File

/** Job 12: help as a helper. */
@RunWith(RobolectricTestRunner::class)
class HelperTest {
    @get:Rule val rule = AppRule()

    /**
     * Dialog nodes are excluded, so a screen button is not confused with a dialog's button of the
     * same text, such as the cancel-trip confirmation.
     */
    private fun button(text: String) = rule.onNode(hasText(text) and hasClickAction() and !hasAnyAncestor(isDialog()))

    /** Taps [label], then answers the system picker with [bytes]. */
    private fun pickPhoto(scenario: ActivityScenario<MainActivity>, label: String, bytes: ByteArray) {
        // Tapping the label starts the system picker, which Robolectric records instead of
        // showing.
        button(label).performScrollTo().performClick()
        val file = File.createTempFile("photo", ".jpg").apply { writeBytes(bytes) }
        scenario.onActivity { a ->
            val asked = shadowOf(a).nextStartedActivityForResult
            // The recorded request is answered with RESULT_OK and the file's URI, as if the user
            // had picked it.
            shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    @Test fun respondWithdrawGetChosenCancelTripConfirmPhotosCompleteReview() {
        val ownerToken = Stand.user("t3-owner-h")
        val owner = Stand.api(ownerToken)
        // The owner's phone is set so the chosen helper's call button has a number to dial.
        runBlocking { owner.patchMe(MePatch(phone = "+79004445566")) }
        val r = published(ownerToken, "Кончился бензин, стою на обочине", reward = 300)
        val me = Stand.user("t3-helper-h")
        val myId = Stand.state.tx { userByLogin("t3-helper-h")!!.id }
        // request() reads the stored request afresh on each call, so assertions see the latest
        // state.
        fun request() = Stand.state.tx { requests.getValue(r.id) }
        // single throws unless this helper has exactly one response.
        fun mine() = request().responses.single { it.helperId == myId }
        // The owner chooses this helper's current response, which is fetched again after each new
        // respond.
        fun chooseMe() = runBlocking { owner.choose(r.id, mine().id) }

        Stand.freshApp(me)
        val scenario = Stand.launch()
        // The app must have a position before the request opens, since the track check later
        // expects MOSCOW's latitude.
        rule.waitFor { AppDependencies.repo.position.value != null }
        scenario.deliver(Intent(Intent.ACTION_VIEW, Uri.parse("elrovik://request/${r.id}")))

        // Respond with a comment, withdraw, respond again.
        rule.field("Комментарий: что есть, когда будете").performScrollTo().performTextInput("Есть канистра")
        button("Откликнуться").performScrollTo().performClick()
        rule.waitText("Вы откликнулись")
        // A new response is PENDING and carries the typed comment.
        assertEquals(ResponseStatus.PENDING, mine().status)
        assertEquals("Есть канистра", mine().comment)
        button("Отозвать отклик").performScrollTo().performClick()
        rule.waitText("Откликнуться")
        assertEquals(ResponseStatus.WITHDRAWN, mine().status)
        button("Откликнуться").performScrollTo().performClick()
        rule.waitText("Вы откликнулись")

        // Chosen: the requester's contact shows and my position goes to the track.
        chooseMe()
        rule.waitText("Вас выбрали")
        button("Позвонить").performScrollTo().performClick()
        // The call must start a tel: intent with the owner's phone.
        rule.waitFor { startedActivities().any { it.dataString == "tel:+79004445566" } }
        // Once chosen, the helper's position is sent to the request's track.
        rule.waitFor { request().track.isNotEmpty() }
        assertEquals(MOSCOW.lat, request().track.last().lat, 1e-9)

        // Cancel the trip: the request goes back to search.
        button("Отменить выезд").performScrollTo().performClick()
        // The cancel button opens a dialog whose button has the same text, and the dialog's one
        // confirms the cancel.
        rule.onNode(hasText("Отменить выезд") and hasAnyAncestor(isDialog())).performClick()
        rule.waitText("Откликнуться")
        assertEquals(RequestState.OPEN, request().state)
        // Cancelling the trip returns the request to OPEN and marks the response WITHDRAWN, so the
        // helper responds again and is chosen again below.
        assertEquals(ResponseStatus.WITHDRAWN, mine().status)

        button("Откликнуться").performScrollTo().performClick()
        rule.waitText("Вы откликнулись")
        chooseMe()
        rule.waitText("Вас выбрали")

        // The meet code: a wrong one is refused, the right one confirms the meeting.
        val code = request().meetCode!!
        // The wrong code is one that surely differs from the real one: "1111" if the code is
        // "0000", else "0000".
        val wrong = if (code == "0000") "1111" else "0000"
        rule.field("Код встречи от пострадавшего").performScrollTo().performTextInput(wrong)
        button("Подтвердить встречу").performScrollTo().performClick()
        rule.waitText("Код не совпадает — уточните его у пострадавшего")
        // A wrong code leaves the request CHOSEN.
        assertEquals(RequestState.CHOSEN, request().state)
        // The field is found by the wrong code it holds and cleared before the right code goes in.
        rule.field(wrong).performTextClearance()
        rule.field("Код встречи от пострадавшего").performTextInput(code)
        button("Подтвердить встречу").performScrollTo().performClick()
        // The before-photo button appears only after the meeting is confirmed.
        rule.waitText("📷 Фото до")
        assertEquals(RequestState.CONFIRMED, request().state)

        pickPhoto(scenario, "📷 Фото до", byteArrayOf(1, 2, 3))
        rule.waitFor { request().photos.any { it.kind == PhotoKind.BEFORE } }
        pickPhoto(scenario, "📷 Фото после", byteArrayOf(4, 5))
        rule.waitFor { request().photos.any { it.kind == PhotoKind.AFTER } }
        // Each photo is stored once under its kind with the exact picked bytes.
        assertArrayEquals(byteArrayOf(1, 2, 3), request().photos.single { it.kind == PhotoKind.BEFORE }.bytes)
        assertArrayEquals(byteArrayOf(4, 5), request().photos.single { it.kind == PhotoKind.AFTER }.bytes)

        // Complete, then the requester completes too and the review opens.
        button("Помогли").performScrollTo().performClick()
        rule.waitText("Вы отметили завершение — ждём подтверждения второй стороны")
        // The completed map is keyed by helper id and holds the outcome "helped".
        assertEquals("helped", request().completed[myId])
        // The owner's completion is the second side, which opens the review.
        runBlocking { owner.complete(r.id, "helped") }
        rule.waitText("Отправить отзыв")
        button("Отправить отзыв").performScrollTo().performClick()
        rule.waitText("Закрыта · Помогли")
        // A review sent without changes is stored with score 5 and no text, and the request ends
        // DONE.
        assertEquals(5, request().reviews[myId]?.score)
        assertNull(request().reviews[myId]?.text)
        assertEquals(RequestState.DONE, request().state)
    }
}
