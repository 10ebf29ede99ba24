/*
 * The tests cover the three sign-ins on a fresh, signed-out app: the stand's test login, VK and
 * Telegram. Each one must end at the consent screen with a signed-in user. The VK test switches
 * the outcome with the vkid.token system property. The Telegram test plays the browser itself: it
 * fetches the stand's widget page and delivers the redirect back to the app as a view intent.
 */
package su.selromex.elrovik

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import su.selromex.elrovik.di.AppDependencies
import java.net.HttpURLConnection
import java.net.URL

/** Jobs 2–4: the three ways to sign in. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule val rule = AppRule()


    /**
     * A wrong stand secret shows an error; the right secret "stand" signs in.
     */
    @Test fun testLoginChecksTheStandSecret() {
        Stand.freshApp()
        Stand.launch()
        rule.waitText("Тестовый вход")
        rule.field("Логин").performTextInput("login-test")
        rule.field("Секрет стенда").performTextInput("wrong")
        // "Тестовый вход" matches two nodes, and the second is the submit button.
        rule.onAllNodes(hasText("Тестовый вход"))[1].performScrollTo().performClick()
        rule.waitText("Неверный", substring = true)
        // The old text is cleared first, so the new secret replaces it instead of being appended.
        rule.field("Секрет стенда").performTextClearance()
        rule.field("Секрет стенда").performTextInput("stand")
        rule.onAllNodes(hasText("Тестовый вход"))[1].performScrollTo().performClick()
        rule.waitText("Соглашаюсь на обработку персональных данных и геолокации")
        // The display name is the login, and a token is saved on the platform.
        assertEquals("login-test", AppDependencies.repo.me.value?.displayName)
        assertNotNull(AppDependencies.platform.savedToken)
    }

    @Test fun vkSignInUsesTheTokenTheVkIdStandInHandsOut() {
        Stand.freshApp()
        Stand.launch()
        // With no vkid.token property, the VK sign-in fails with the retry message.
        System.clearProperty("vkid.token")
        rule.waitText("Войти через VK").performClick()
        rule.waitText("Не удалось войти. Попробуйте ещё раз")
        // The property is set only for the second tap; the finally block removes it so other tests
        // do not see it.
        System.setProperty("vkid.token", "vk-token-1")
        try {
            rule.node("Войти через VK").performClick()
            rule.waitText("Соглашаюсь на обработку персональных данных и геолокации")
        } finally { System.clearProperty("vkid.token") }
        assertNotNull(AppDependencies.repo.me.value)
    }

    @Test fun telegramWidgetCodeComesBackAsDeepLink() {
        Stand.freshApp()
        val scenario = Stand.launch()
        rule.waitText("Войти через Telegram").performClick()
        // Tapping the Telegram button starts an activity for the widget URL, which the shadow
        // application records.
        val opened = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        val url = Uri.parse(opened.dataString)
        assertEquals("android", url.getQueryParameter("client"))
        // The URL carries client=android and a 16-character lowercase alphanumeric nonce.
        assertTrue(url.getQueryParameter("nonce")!!.matches(Regex("[a-z0-9]{16}")))
        // The browser's part: the widget page (the stand's) redirects to the app's scheme.
        val page = URL("${Stand.url}/auth/telegram/widget?${url.encodedQuery}").openConnection() as HttpURLConnection
        // Redirects are not followed, so the Location header holding the app-scheme link can be
        // read.
        page.instanceFollowRedirects = false
        val back = page.getHeaderField("Location")
        assertTrue(back.startsWith("elrovik://auth?code="))
        // The redirect link is delivered as a view intent, which finishes the sign-in.
        scenario.deliver(Intent(Intent.ACTION_VIEW, Uri.parse(back)))
        rule.waitText("Соглашаюсь на обработку персональных данных и геолокации")
        assertNotNull(AppDependencies.repo.me.value)
    }
}
