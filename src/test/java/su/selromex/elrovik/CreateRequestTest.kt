/*
 * The tests create a help request through the UI and then check the stand's stored request with
 * Stand.state.tx. The first test adds a vehicle through the API, starts the app and goes through
 * describe, map trip, analysis, clarifying answer, manual type fix, reward, photo and publish; the
 * assertions at the end read the whole stored request. The second test creates a draft through the
 * API before launch. The SOS screen shows that draft's analysed failure, and cancelling it must
 * mark the backend request cancelled with reason "changed".
 */
package su.selromex.elrovik

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import su.selromex.elrovik.model.DraftCreate
import su.selromex.elrovik.model.RequestState
import su.selromex.elrovik.model.VehicleDto
import java.io.File

/** Job 9: create a help request. */
@RunWith(RobolectricTestRunner::class)
class CreateRequestTest {
    @get:Rule val rule = AppRule()


    @Test fun describeAnalyzeCorrectAnswerRewardPhotoAndPublish() {
        // Stand.user returns the token for a login; the same token feeds both the API client and
        // the app.
        val token = Stand.user("create-me")
        // The vehicle is added before freshApp so it is already among the user's cars when the app
        // loads.
        runBlocking { Stand.api(token).addVehicle(VehicleDto("Тойота", "Камри", "чёрный", "В456ОР99")) }
        Stand.freshApp(token)
        // The scenario is kept to answer the photo picker later through its activity.
        val scenario = Stand.launch()
        rule.waitText("SOS").performClick()

        // Stage A: the point is located, the second car chosen, the text described and analysed.
        rule.waitText("Что случилось?")
        rule.node("Тойота Камри").performScrollTo().performClick()
        rule.field("Расскажите своими словами", substring = true).performTextInput("Машина не заводится, аккумулятор")
        // A trip to the map picker keeps what was typed and chosen.
        rule.node("Изменить точку").performScrollTo().performClick()
        rule.waitText("Укажите точку на карте")
        rule.node("Готово").performClick()
        // The field is found by the text typed before the trip, which shows the text survived the
        // trip to the map and back.
        rule.field("Машина не заводится, аккумулятор")
        rule.node("Разобрать").performScrollTo().performClick()

        // Stage B: the AI card from the text, unsure between two failures, asks which one.
        rule.waitText("Что больше похоже: «сел аккумулятор» или «не заводится»?", substring = true)
        assertTrue(rule.has("Сел аккумулятор"))
        assertTrue(rule.has("Тип мог определиться неточно — проверьте его"))
        rule.waitText("В этом районе за такую помощь обычно предлагают около 500 ₽")
        // The request id is taken as the last request by this login. Analysis has created it by
        // now, and userByLogin!! throws if the login is unknown.
        val id = Stand.state.tx { requests.values.last { it.requesterId == userByLogin("create-me")!!.id }.id }

        // Answering makes it sure: the question and the warning go.
        rule.field("Что больше похоже", substring = true).performScrollTo().performTextInput("Сел аккумулятор, вчера прикуривали")
        rule.node("Ответить").performScrollTo().performClick()
        // A clear answer removes the uncertainty warning.
        rule.waitGone("Тип мог определиться неточно — проверьте его")
        assertTrue(!rule.has("Уточним"))

        // Correcting the failure type by hand.
        rule.field("Сел аккумулятор", substring = true).performScrollTo().performClick()
        // Tapping the type field opens the choices, and "Не заводится" is picked from them.
        rule.waitText("Не заводится").performClick()
        // A second wait confirms the chosen type now shows in the field.
        rule.waitText("Не заводится")
        // The manual choice reaches the backend card as failure code "no_start", polled because
        // the save is asynchronous.
        rule.waitFor { Stand.state.tx { requests.getValue(id).card.failureCode } == "no_start" }

        // Reward takes digits only; a photo from the system picker is uploaded.
        rule.field("Бесплатно", substring = true).performScrollTo().performTextInput("1х500")
        // Typing "1х500" keeps digits only, so the field holds "1500".
        rule.onNode(hasSetTextAction() and hasText("1500")).assertExists()
        val bytes = byteArrayOf(1, 2, 3, 4, 5)
        // The temp file stands in for a gallery image; deleteOnExit removes it when the JVM ends.
        val file = File.createTempFile("car", ".jpg").apply { deleteOnExit(); writeBytes(bytes) }
        rule.node("📷 Добавить фото").performScrollTo().performClick()
        scenario.onActivity {
            // Robolectric records startActivityForResult instead of showing a picker, so the test
            // reads the request and answers it.
            val picker = shadowOf(it).nextStartedActivityForResult
            // The photo button must ask the system with ACTION_GET_CONTENT.
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
            // The test returns RESULT_OK with the file's URI, as if the user had picked it.
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        // "1 фото" shows once the picked photo is counted on the draft.
        rule.waitText("1 фото")

        rule.node("Отправить заявку").performScrollTo().performClick()
        rule.waitText("Отклики")
        // After publishing, the stored request must be open at MOSCOW. It must hold the 1500
        // reward, the chosen car and the clarifying answer, and its single photo must have the
        // exact five bytes.
        Stand.state.tx {
            val r = requests.getValue(id)
            assertEquals(RequestState.OPEN, r.state)
            assertEquals(MOSCOW, r.point)
            assertEquals(1500, r.rewardRub)
            assertEquals("Камри", r.vehicle.model)
            assertEquals(listOf("Сел аккумулятор, вчера прикуривали"), r.answers)
            assertArrayEquals(bytes, r.photos.single().bytes)
        }
    }

    @Test fun cancellingADraftCancelsItOnTheBackend() {
        val token = Stand.user("create-cancel")
        // The draft exists before the app starts, so SOS opens on it.
        val draft = runBlocking { Stand.api(token).createDraft(DraftCreate("Пробил колесо на трассе", lat = MOSCOW.lat, lon = MOSCOW.lon)) }
        Stand.freshApp(token)
        val scenario = Stand.launch()
        rule.waitText("SOS").performClick()
        // The draft's text names a punctured wheel, and the screen shows the analysed type
        // "Спустило колесо".
        rule.waitText("Спустило колесо")
        rule.node("Отмена").performScrollTo().performClick()
        // Cancelling returns to the map tab.
        rule.waitText("Карта")
        // The backend cancel is asynchronous, so the state is polled until CANCELLED.
        rule.waitFor { Stand.state.tx { requests.getValue(draft.id).state } == RequestState.CANCELLED }
        assertEquals("changed", Stand.state.tx { requests.getValue(draft.id).cancelReason })
    }
}
