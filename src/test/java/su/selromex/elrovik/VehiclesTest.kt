/*
 * Adds a Kia, renames it, makes it current and equips it, then deletes the Lada that user veh-1
 * starts with and sets readiness. After each UI step it checks the stored user through user() and
 * cars(), which re-read it in a transaction on every call.
 */
package su.selromex.elrovik

import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 14: manage vehicles and readiness. */
@RunWith(RobolectricTestRunner::class)
class VehiclesTest {
    @get:Rule val rule = AppRule()

    /**
     * The !! fails the test at once if the login veh-1 does not exist.
     */
    private fun user() = Stand.state.tx { userByLogin("veh-1")!! }
    private fun cars() = Stand.state.tx { user().vehicles.map { it.make + " " + it.model } }

    @Test fun addEditMakeCurrentEquipDeleteAndReadiness() {
        Stand.freshApp(Stand.user("veh-1"))
        Stand.launch()
        rule.waitText("Авто").performClick()
        rule.waitText("+ Добавить машину").performScrollTo().performClick()
        rule.waitText("Новая машина")
        rule.field("Марка").performTextInput("Kia")
        rule.field("Модель").performTextInput("Rio")
        rule.node("Цвет").performScrollTo().performClick()
        rule.waitText("синий").performScrollTo().performClick()
        rule.field("Госномер").performTextInput("В456ОЯ199")
        rule.node("Сохранить машину").performScrollTo().performClick()
        // The first plate is refused with the format hint and nothing is saved; the list check
        // below shows only one Kia was added.
        rule.waitText("Госномер в формате", substring = true)
        // performTextInput inserts at the cursor rather than replacing, so the rejected plate is
        // cleared before the valid one is typed; the model is cleared the same way below.
        rule.field("Госномер").performTextClearance()
        rule.field("Госномер").performTextInput("В456ОР199")
        rule.node("Сохранить машину").performScrollTo().performClick()
        rule.waitText("Kia Rio")
        assertEquals(listOf("Лада Веста", "Kia Rio"), cars())

        // The added car's editor is open: rename it, then make it current and equip it.
        rule.field("Модель").performTextClearance()
        rule.field("Модель").performTextInput("Ceed")
        rule.node("Сохранить машину").performScrollTo().performClick()
        rule.waitText("Kia Ceed")
        rule.node("Сейчас езжу на ней").performScrollTo().performClick()
        rule.waitFor { user().currentVehicle?.make == "Kia" }
        rule.tile("Компрессор")
        rule.waitFor { user().currentVehicle?.equipment == listOf("compressor") }

        rule.node("Изменить").performScrollTo().performClick()
        // The editor opened here is the Lada's: the wait and the list check below show it is the
        // car removed.
        rule.waitText("Удалить машину").performScrollTo().performClick()
        rule.waitText("Ок").performClick()
        rule.waitGone("Лада Веста")
        assertEquals(listOf("Kia Ceed"), cars())

        rule.tile("Прикурить аккумулятор")
        rule.waitFor { user().readiness == listOf("battery") }
        rule.tile("Взять на буксир")
        // Readiness keeps the order of the taps: battery first, tow second.
        rule.waitFor { user().readiness == listOf("battery", "tow") }
        Stand.state.tx {
            val kia = user().currentVehicle!!
            // Colour, plate and equipment came through the rename and the switch to current
            // unchanged.
            assertEquals(listOf("синий", "В456ОР199", "compressor"), listOf(kia.color, kia.plate) + kia.equipment)
        }
    }
}
