package su.selromex.elrovik

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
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

    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))
    // A tile grid scrolls into view as a whole; performScrollTo moves only the nearest scroller.
    private fun tile(label: String) {
        rule.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText(label))).performScrollTo()
        rule.node(label).performClick()
    }
    private fun user() = Stand.state.tx { userByLogin("veh-1")!! }
    private fun cars() = Stand.state.tx { user().vehicles.map { it.make + " " + it.model } }

    @Test fun addEditMakeCurrentEquipDeleteAndReadiness() {
        Stand.freshApp(Stand.user("veh-1"))
        Stand.launch()
        rule.waitText("Авто").performClick()
        rule.waitText("+ Добавить машину").performScrollTo().performClick()
        rule.waitText("Новая машина")
        field("Марка").performTextInput("Kia")
        field("Модель").performTextInput("Rio")
        rule.node("Цвет").performScrollTo().performClick()
        rule.waitText("синий").performScrollTo().performClick()
        field("Госномер").performTextInput("В456ОЯ199")
        rule.node("Сохранить машину").performScrollTo().performClick()
        rule.waitText("Госномер в формате", substring = true)
        field("Госномер").performTextClearance()
        field("Госномер").performTextInput("В456ОР199")
        rule.node("Сохранить машину").performScrollTo().performClick()
        rule.waitText("Kia Rio")
        assertEquals(listOf("Лада Веста", "Kia Rio"), cars())

        // The added car's editor is open: rename it, then make it current and equip it.
        field("Модель").performTextClearance()
        field("Модель").performTextInput("Ceed")
        rule.node("Сохранить машину").performScrollTo().performClick()
        rule.waitText("Kia Ceed")
        rule.node("Сейчас езжу на ней").performScrollTo().performClick()
        rule.waitFor { user().currentVehicle?.make == "Kia" }
        tile("Компрессор")
        rule.waitFor { user().currentVehicle?.equipment == listOf("compressor") }

        rule.node("Изменить").performScrollTo().performClick()
        rule.waitText("Удалить машину").performScrollTo().performClick()
        rule.waitText("Ок").performClick()
        rule.waitGone("Лада Веста")
        assertEquals(listOf("Kia Ceed"), cars())

        tile("Прикурить аккумулятор")
        rule.waitFor { user().readiness == listOf("battery") }
        tile("Взять на буксир")
        rule.waitFor { user().readiness == listOf("battery", "tow") }
        Stand.state.tx {
            val kia = user().currentVehicle!!
            assertEquals(listOf("синий", "В456ОР199", "compressor"), listOf(kia.color, kia.plate) + kia.equipment)
        }
    }
}
