/*
 * Walks a user created as not ready through the onboarding screens: consent, the car form, trunk
 * equipment, readiness to help and the home point. It presses "Дальше" between the screens. The
 * car step first gets a plate with too few digits, checks that nothing is saved, then gets a
 * lowercase Latin plate. The test finally reads the user from the stand's state and checks every
 * saved choice.
 */
package su.selromex.elrovik

import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import su.selromex.elrovik.model.PresenceMode

/** Job 5: onboarding. */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @get:Rule val rule = AppRule()

    /**
     * Scrolls first, because the button can be below the visible part of a long step.
     */
    private fun next() = rule.node("Дальше").performScrollTo().performClick()

    @Test fun newUserGivesConsentCarEquipmentReadinessAndHome() {
        // Created with ready = false, so the app starts at the consent step and not at the map.
        val token = Stand.user("onb-new", ready = false)
        Stand.freshApp(token)
        Stand.launch()
        rule.waitText("Соглашаюсь на обработку персональных данных и геолокации").performClick()
        next()
        rule.waitText("Ваш автомобиль")
        rule.field("Марка").performTextInput("Лада")
        rule.field("Модель").performTextInput("Веста")
        // "А12ВС77" has two digits, so it fails validation at the next step.
        rule.field("Госномер").performTextInput("А12ВС77")
        next()
        rule.waitText("Госномер в формате", substring = true)
        // The rejected plate stops the step: no vehicle is saved on the server.
        assertTrue(Stand.state.tx { userByLogin("onb-new")!!.vehicles.isEmpty() })
        rule.field("Госномер").performTextClearance()
        rule.field("Госномер").performTextInput("a123bc77")
        // The format error disappears as soon as the field changes, before "Дальше" is pressed
        // again.
        assertFalse(rule.has("Госномер в формате", substring = true))
        next()
        rule.waitText("Что у вас в багажнике?")
        // Each selected tile is saved as a code: these two become "tow_rope" and "jack".
        rule.tile("Буксировочный трос")
        rule.tile("Домкрат")
        next()
        rule.waitText("Чем готовы помочь?")
        rule.tile("Взять на буксир")
        next()
        rule.waitText("Указать точку дома").performClick()
        rule.waitText("Укажите точку на карте")
        // Confirming without moving the map keeps the point near MOSCOW, which is checked to
        // within 0.01 degrees below.
        rule.node("Готово").performClick()
        rule.waitText("Карта")
        // The map tab can appear before the server records HOME, so the test polls for it.
        rule.waitFor { Stand.state.tx { userByLogin("onb-new")!!.presence.mode == PresenceMode.HOME } }
        Stand.state.tx {
            val u = userByLogin("onb-new")!!
            assertTrue(u.consent)
            val car = u.currentVehicle!!
            // The lowercase Latin plate is saved in its normalized Cyrillic form.
            assertEquals(listOf("Лада", "Веста", "А123ВС77"), listOf(car.make, car.model, car.plate))
            assertEquals(setOf("tow_rope", "jack"), car.equipment.toSet())
            assertEquals(listOf("tow"), u.readiness)
            val home = u.presence.home!!
            assertEquals(MOSCOW.lat, home.lat, 0.01)
            assertEquals(MOSCOW.lon, home.lon, 0.01)
        }
    }
}
