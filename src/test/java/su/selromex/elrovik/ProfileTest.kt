/*
 * Covers the profile tab: editing name, phone and avatar, stats and history, location modes,
 * applying as a professional, notification channels, logging out and deleting the account. Each
 * test creates its own login, opens the profile through openProfile, and acts through the UI. It
 * then reads the user from the stand's state to check what was saved. Android side effects such as
 * started services, started activities, activity results and permission requests are driven and
 * inspected through Robolectric shadows. turnWheel drags the number wheels used to pick intervals
 * and durations.
 */
package su.selromex.elrovik

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import su.selromex.elrovik.di.AppDependencies
import su.selromex.elrovik.model.DraftCreate
import su.selromex.elrovik.model.LatLon
import su.selromex.elrovik.model.PresenceMode
import su.selromex.elrovik.platform.PresenceService
import su.selromex.elrovik.server.Backend
import su.selromex.elrovik.ui.screens.enableNotifications
import java.io.File
import java.time.Instant

/** Jobs 15–19: profile, my location, apply as a professional, notifications, log out and delete. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule val rule = AppRule()

    /**
     * A getter, so each use fetches the application context afresh.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private fun click(text: String) = rule.waitText(text).performScrollTo().performClick()
    /**
     * The double bang makes the test fail at once if the login has no user.
     */
    private fun user(login: String) = Stand.state.tx { userByLogin(login)!! }

    /** Signs [login] in (consent and a car given), opens the app and goes to the profile tab. */
    private fun openProfile(login: String, token: String = Stand.user(login)): ActivityScenario<MainActivity> {
        Stand.freshApp(token)
        val scenario = Stand.launch()
        rule.waitText("Профиль").performClick()
        // Waiting for this button confirms that the profile content has loaded, not just the tab.
        rule.waitText("Удалить аккаунт")
        return scenario
    }

    /** Drags a number wheel (found by a value it shows) up by [rows] rows. */
    private fun turnWheel(shown: String, rows: Int) =
        rule.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText(shown))).performScrollTo().performTouchInput {
            // The swipe covers 40 dp per row plus the touch slop, because movement within the slop
            // is not counted as a drag; for rows = 2 this is 80 dp plus slop over 1500 ms.
            swipe(center, center - Offset(0f, (rows * 40).dp.toPx() + viewConfiguration.touchSlop), 1500)
        }

    @Test fun nameAndPhoneAvatarStatsAndHistory() {
        val token = Stand.user("prof-1")
        val api = Stand.api(token)
        // first is the draft DTO of the request that is then cancelled, and second is the
        // published request with a reward of 300; both titles are expected in the history.
        val (first, second) = runBlocking {
            val a = api.createDraft(DraftCreate("Сел аккумулятор, не заводится", lat = MOSCOW.lat, lon = MOSCOW.lon))
            api.publish(a.id, null); api.cancel(a.id, "self")
            val b = api.createDraft(DraftCreate("Спустило колесо на трассе", lat = MOSCOW.lat, lon = MOSCOW.lon))
            a to api.publish(b.id, 300)
        }
        // Gives the user three helps and scores 5 and 4, so the stats line reads "Помог 3 раз ·
        // рейтинг 4.5", since (5 + 4) / 2 = 4.5.
        Stand.state.tx { userByLogin("prof-1")!!.apply { helpedCount = 3; scores += listOf(5, 4) } }
        val scenario = openProfile("prof-1", token)

        rule.field("Имя").performTextClearance()
        rule.field("Имя").performTextInput("Иван")
        rule.field("Телефон").performTextInput("+79990001122")
        // The save button has no text, so it is found by its content description.
        rule.onNodeWithContentDescription("Сохранить").performClick()
        rule.waitText("Сохранено")
        assertEquals("Иван" to "+79990001122", user("prof-1").let { it.displayName to it.phone })

        // Leaving the name saves it; a phone edit made while that save runs keeps the button.
        rule.field("Имя").performTextInput("ов")
        // Stand.hold() is in place while the phone edit is typed; release runs in finally, so a
        // failing input does not leave the hold in place.
        val release = Stand.hold()
        try { rule.field("Телефон").performTextInput("3") } finally { release() }
        // Moving focus from the name field saved the name with "ов" appended.
        rule.waitFor { user("prof-1").displayName == "Иванов" }
        rule.waitForIdle()
        // The phone typed during the name save must still be unsaved, so the save button is still
        // there and saves it.
        rule.onNodeWithContentDescription("Сохранить").performClick()
        rule.waitFor { user("prof-1").phone == "+799900011223" }

        // A four-byte file stands in for the picked image; the stored avatar must equal exactly
        // these bytes.
        val photo = File(app.cacheDir, "avatar.jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        click("Добавить фото")
        scenario.onActivity {
            // "Добавить фото" must have started a GET_CONTENT picker for a result; the file URI is
            // fed back as that result.
            val asked = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.action)
            shadowOf(it).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        }
        rule.waitText("Удалить фото")
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), user("prof-1").avatar)
        click("Удалить фото")
        rule.waitText("Добавить фото")
        assertNull(user("prof-1").avatar)

        rule.waitText("Помог 3 раз · рейтинг 4.5")
        rule.waitText(first.aiCard.title!!)
        // The reward request is the active one, so opening it from the history shows its search
        // screen and makes it the repo's active request.
        click(second.aiCard.title!!)
        rule.waitText("Ищем до", substring = true)
        assertEquals(second.id, AppDependencies.repo.active.value?.id)
    }

    @Test fun locationOffStreamHomeAndHere() {
        openProfile("loc-1")
        rule.waitText("Сейчас: заявки не приходят")

        // Stream: every 7 min (the wheel turned two rows from 5); the service sends each fix.
        click("Обновлять")
        // Two rows up from "5 мин" gives 7 min, which is stored as 420 seconds.
        turnWheel("5 мин", 2)
        rule.waitText("каждые 7 мин", substring = true)
        click("Включить обновление")
        rule.waitText("Сейчас: обновление каждые 7 мин")
        assertEquals(PresenceMode.STREAM to 420, user("loc-1").presence.let { it.mode to it.intervalSec })
        // The app only asks for the service to start, so the test builds the service and delivers
        // its start command itself.
        val started = shadowOf(app).nextStartedService
        assertEquals(PresenceService::class.java.name, started.component?.className)
        Robolectric.buildService(PresenceService::class.java, started).create().startCommand(0, 1)
        val moved = LatLon(55.7601, 37.6301)
        Stand.locateAt(moved)
        // The fix reaches the service's listener on the main looper, so the looper has to be idled
        // before presence can update.
        shadowOf(Looper.getMainLooper()).idle() // the fix reaches the service's listener on the main looper
        rule.waitFor { user("loc-1").presence.point == moved }

        // Home: the picked point is saved; the mode switch stops the stream.
        click("Дом")
        click("Указать точку дома")
        rule.waitText("Укажите точку на карте")
        rule.node("Готово").performClick()
        rule.waitFor { user("loc-1").presence.home != null }
        click("Получать заявки рядом с домом")
        rule.waitText("Сейчас: рядом с домом")
        assertEquals(PresenceMode.HOME, user("loc-1").presence.mode)
        // Switching to HOME must stop the streaming service that the app started earlier.
        assertEquals(PresenceService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)

        // Here: 1 h 10 min around the current position.
        click("Точка")
        // Turning the minutes wheel two rows from "05" makes 1 h 10 min, which is 4200 s; the
        // check allows down to 4100 s for the time the test takes.
        turnWheel("05", 2)
        click("Применить")
        rule.waitText("Сейчас: точка, осталось 01:", substring = true)
        user("loc-1").presence.let {
            assertEquals(PresenceMode.HERE, it.mode)
            val left = Instant.parse(it.until).epochSecond - Stand.state.now().epochSecond
            assertTrue("left $left", left in 4100..4200)
        }

        // The label is on two nodes; both are clicked in order before OFF is expected.
        rule.onAllNodes(hasText("Не получать заявки"))[0].performScrollTo().performClick()
        rule.onAllNodes(hasText("Не получать заявки"))[1].performScrollTo().performClick()
        rule.waitText("Сейчас: заявки не приходят")
        assertEquals(PresenceMode.OFF, user("loc-1").presence.mode)
    }

    @Test fun applyAsAProfessional() {
        openProfile("pro-1")
        click("Подключиться как профессионал")
        rule.field("Название или имя").performScrollTo().performTextInput("Шиномонтаж у МКАД")
        click("Отправить на проверку")
        // Submitting with only the name filled shows the list of missing fields; the steps below
        // fill the kind, phone and base point.
        rule.waitText("Заполните название, вид работ, телефон и точку базы")
        click("Шиномонтаж")
        rule.field("Телефон для клиентов").performScrollTo().performTextInput("+74950001122")
        click("Где базируетесь — указать на карте")
        rule.waitText("Укажите точку на карте")
        rule.node("Готово").performClick()
        rule.waitText("Точка базы указана")
        click("Отправить на проверку")
        rule.waitText("Заявка на проверке — ответ придёт в уведомлениях")
        val sent = user("pro-1").proApplication!!
        // The "Шиномонтаж" chip is saved as the kind code "tire".
        assertEquals(listOf("Шиномонтаж у МКАД", "tire", "+74950001122"), listOf(sent.name, sent.kind, sent.phone))
        assertEquals(MOSCOW.lat, sent.lat, 0.01)
    }

    @Test fun telegramLinkOpensAndPushEnableAsksForThePermission() {
        val scenario = openProfile("notif-1")
        rule.waitText("Каналов уведомлений нет", substring = true)
        click("Включить уведомления в Telegram")
        rule.waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The opened link goes to t.me, and its query carries start= followed by the user's link
        // token from the server.
        assertEquals("start=" + user("notif-1").telegramLinkToken, Uri.parse(opened.dataString).encodedQuery)
        assertEquals("t.me", opened.data?.host)

        // This build has no push key (pushAvailable is false), so the screen hides the push
        // button; what the button runs asks for the notification permission.
        assertFalse(rule.has("Включить push-уведомления"))
        // With notifications disabled, enableNotifications has to ask for POST_NOTIFICATIONS.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val allowed = mutableStateOf(false)
        // Run directly in MainScope, since the push button is hidden in this build; the job is
        // checked for completion only after the permission result is delivered.
        val job = MainScope().launch { enableNotifications(AppDependencies.platform, AppDependencies.repo, allowed) }
        shadowOf(Looper.getMainLooper()).idle()
        scenario.onActivity {
            val asked = shadowOf(it).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            // 0 is PackageManager.PERMISSION_GRANTED, so the result reports the permission as
            // granted.
            it.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0))
        }
        shadowOf(Looper.getMainLooper()).idle()
        rule.waitFor { job.isCompleted }
        assertTrue(allowed.value)
    }

    @Test fun logOutThenDeleteTheAccount() {
        val token = Stand.user("bye-1")
        openProfile("bye-1", token)
        click("Выйти")
        rule.waitText("Тестовый вход")
        assertNull(AppDependencies.platform.savedToken)
        // Logging out clears the saved token and also removes the session on the server.
        assertFalse(Stand.state.tx { token in sessions })

        rule.field("Логин").performTextInput("bye-1")
        rule.field("Секрет стенда").performTextInput("stand")
        // The "Тестовый вход" text is on two nodes; index 1 is clicked to sign in again with the
        // login and the stand secret.
        rule.onAllNodes(hasText("Тестовый вход"))[1].performScrollTo().performClick()
        rule.waitText("Профиль").performClick()
        val id = user("bye-1").id
        // A deletion that fails says so and keeps the session.
        click("Удалить аккаунт")
        // With the backend stopped the deletion request fails; the backend is restarted in finally
        // so the next steps and tests can reach it.
        Backend.stop()
        try {
            rule.waitText("Ок").performClick()
            rule.waitText("Нет сети. Проверьте соединение")
        } finally { Backend.start() }
        // After the failed deletion the token is kept and the user is not marked deleted; the
        // second attempt, with the backend running, clears both.
        assertNotNull(AppDependencies.platform.savedToken)
        assertFalse(Stand.state.tx { users.getValue(id).deleted })
        click("Удалить аккаунт")
        rule.waitText("Ок").performClick()
        rule.waitText("Тестовый вход")
        assertNull(AppDependencies.platform.savedToken)
        assertTrue(Stand.state.tx { users.getValue(id).deleted })
    }
}
