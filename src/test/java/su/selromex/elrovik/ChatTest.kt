package su.selromex.elrovik

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import su.selromex.elrovik.model.ChatSend

/** Job 8: the AI assistant chat. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @get:Rule val rule = AppRule()


    @Test fun historySendCreateFromChatAndNewConversation() {
        val token = Stand.user("chat-me")
        runBlocking { Stand.api(token).chatSend(ChatSend(text = "Машина странно себя ведёт (chat-1)")) }
        Stand.freshApp(token)
        val scenario = Stand.launch()
        rule.waitText("Карта")
        rule.onNodeWithContentDescription("Спросить ИИ-помощника").performClick()

        // History: the earlier question and the assistant's answer with its suggestions.
        rule.waitText("Машина странно себя ведёт (chat-1)")
        rule.waitText("Не понял, что случилось", substring = true)
        assertTrue(rule.has("Спустило колесо"))

        // Send: the backend's reply comes back, with its actions.
        rule.onNode(hasSetTextAction()).performTextInput("Сел аккумулятор, нужно прикурить")
        rule.node("Отправить").performClick()
        rule.waitText("Похоже, что это «Сел аккумулятор»", substring = true)
        rule.waitText("Помогло, справился сам")

        // "Create a request" opens the create screen with the conversation as its description.
        rule.node("Создать заявку").performClick()
        rule.waitText("Описание собрано из разговора с ИИ-помощником")
        rule.waitFor { rule.has("Машина странно себя ведёт (chat-1)\nСел аккумулятор, нужно прикурить") }

        // New conversation clears the screen and the backend's history.
        rule.waitForIdle()
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitText("Новый разговор").performClick()
        rule.waitGone("Новый разговор")
        assertTrue(!rule.has("Сел аккумулятор, нужно прикурить"))
        assertTrue(Stand.state.tx { userByLogin("chat-me")!!.chat.isEmpty() })
    }
}
