/*
 * Three requests are published before the app starts, one of them shared so it has a share URL,
 * and a helper login is registered. The app is launched signed out with a push-style requestId
 * extra. After a test sign-in it must open that request's helper card. Two view intents are
 * delivered next, first a request link and then the share URL, and each must switch the screen to
 * its request.
 */
package su.selromex.elrovik

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 22: a push's request id, a request link and a share link each open that request's helper card. */
@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    @get:Rule val rule = AppRule()

    @Test fun pushBeforeSignInThenRequestLinkThenShareLinkOpenTheHelperCard() {
        val pushed = published(Stand.user("t3-dl-a"), "Сел аккумулятор у подъезда")
        val linked = published(Stand.user("t3-dl-b"), "Пробил колесо, нет запаски")
        val sharer = Stand.user("t3-dl-c")
        val shared = published(sharer, "Кончился бензин у заправки")
        // share returns the public URL that a view intent later carries.
        val shareUrl = runBlocking { Stand.api(sharer).share(shared.id).url }
        // The helper login is registered now, because the sign-in form below only accepts an
        // existing stand user.
        Stand.user("t3-dl-helper")

        // The push arrives before sign-in: its request opens once signed in.
        Stand.freshApp()
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The request id goes in as a string extra, the way a push would deliver it.
        val scenario = Stand.launch(Intent(app, MainActivity::class.java).putExtra("requestId", pushed.id.toString()))
        rule.waitText("Тестовый вход")
        rule.onNode(hasSetTextAction() and hasText("Логин")).performTextInput("t3-dl-helper")
        rule.onNode(hasSetTextAction() and hasText("Секрет стенда")).performTextInput("stand")
        // "Тестовый вход" matches two nodes; the second one is the button that submits the form.
        rule.onAllNodes(hasText("Тестовый вход"))[1].performScrollTo().performClick()
        rule.waitText("Сел аккумулятор у подъезда")
        // The respond button shows this is the helper's card for the pushed request.
        rule.waitText("Откликнуться")

        scenario.deliver(Intent(Intent.ACTION_VIEW, Uri.parse("elrovik://request/${linked.id}")))
        rule.waitText("Пробил колесо, нет запаски")

        scenario.deliver(Intent(Intent.ACTION_VIEW, Uri.parse(shareUrl)))
        rule.waitText("Кончился бензин у заправки")
        // The respond button shows the shared request also opened as a helper card.
        rule.waitText("Откликнуться")
    }
}
