/*
 * Walks one chat end to end: the helper, already chosen, writes through the API, and the requester
 * answers in the UI by typing and by a quick reply, then reports. Each step is checked both on
 * screen and in the stored request, which is re-read each time, so message order, authors and the
 * report's effects are all asserted.
 */
package su.selromex.elrovik

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import su.selromex.elrovik.model.SendMessageDto

/** Job 13: the chat between the requester and the chosen helper. */
@RunWith(RobolectricTestRunner::class)
class RequestTalkTest {
    @get:Rule val rule = AppRule()

    @Test fun messagesBothWaysQuickReplyReportClosesTheChat() {
        val me = Stand.user("t3-talk-req")
        val helper = Stand.api(Stand.user("t3-talk-helper"))
        val r = published(me, "Застрял в сугробе, буксую")
        // The requester chooses the helper's own response.
        runBlocking { Stand.api(me).choose(r.id, helper.respond(r.id, null).myResponse!!.id) }
        // This is a local function, not a value, so each call reads the request anew inside a
        // transaction and sees later changes.
        fun request() = Stand.state.tx { requests.getValue(r.id) }
        val myId = request().requesterId

        Stand.freshApp(me)
        Stand.launch()
        rule.waitText("Моя заявка").performClick()
        rule.waitText("Напишите или нажмите быстрый ответ")

        // The helper writes twice; both show without a reload.
        runBlocking { helper.sendRequestMessage(r.id, SendMessageDto("Выехал", "text")) }
        rule.waitText("Выехал")
        runBlocking { helper.sendRequestMessage(r.id, SendMessageDto("Буду через 10 минут", "text")) }
        rule.waitText("Буду через 10 минут")

        // My text and a quick reply.
        rule.onNode(hasSetTextAction() and hasText("Сообщение")).performScrollTo().performTextInput("Стою у заправки")
        // The send button: the last icon button to the right of the field.
        val field = rule.onNode(hasSetTextAction() and hasText("Стою у заправки")).fetchSemanticsNode().boundsInRoot
        // Keeps the clickable nodes that start at or right of the field's right edge and whose
        // vertical centre lies within the field, then takes the rightmost. For a field spanning x
        // 0–300 and y 500–560, buttons at left 310 and 360 with centre y 530 both qualify and 360
        // wins; maxBy throws if none qualify.
        val send = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .filter { it.boundsInRoot.left >= field.right && it.boundsInRoot.center.y in field.top..field.bottom }.maxBy { it.boundsInRoot.left }.id
        rule.onNode(SemanticsMatcher("send") { it.id == send }).performClick()
        rule.waitFor { request().messages.size == 3 }
        rule.onNode(hasText("Жду вас") and hasClickAction()).performScrollTo().performClick()
        rule.waitFor { request().messages.size == 4 }
        assertEquals(listOf("Выехал", "Буду через 10 минут", "Стою у заправки", "Жду вас"), request().messages.map { it.text })
        assertEquals(listOf("text", "text", "text", "quick"), request().messages.map { it.kind })
        // The first two messages came from the helper; the typed one and the quick reply are the
        // requester's.
        assertEquals(listOf(false, false, true, true), request().messages.map { it.fromId == myId })

        // Report: the chat closes for both and stays readable.
        rule.onNode(hasText("Пожаловаться") and hasClickAction() and !hasAnyAncestor(isDialog())).performScrollTo().performClick()
        // The same label appears in the confirmation dialog, and the dialog's button is the one
        // that files the report.
        rule.onNode(hasText("Пожаловаться") and hasAnyAncestor(isDialog())).performClick()
        rule.waitText("Переписка закрыта — только чтение")
        assertTrue(myId in request().reports)
        // Reporting sets the closing time to now or earlier, and from then on the helper's sends
        // fail.
        assertTrue(request().chatClosesAt!! <= Stand.state.now())
        assertTrue(runCatching { runBlocking { helper.sendRequestMessage(r.id, SendMessageDto("Вы где?", "text")) } }.isFailure)
        assertTrue(rule.has("Стою у заправки"))
        assertFalse(rule.has("Стою у машины"))
        assertFalse(rule.has("Пожаловаться"))
    }
}
