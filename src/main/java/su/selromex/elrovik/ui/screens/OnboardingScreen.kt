/*
 * Runs a first-run flow over a single step counter: consent, vehicle profile, equipment,
 * readiness, and finally an optional home location picked on a map. The profile, reference
 * knowledge and map pick are collected from AppDependencies.repo as Compose state, so the screen
 * recomposes when any of them changes. Each Next button runs its save through launchGuarded, which
 * catches a thrown failure and shows its message under the current step. Step 0 sets the next step
 * itself once the save returns, while the other Next buttons pass stepState on to their save
 * functions. The map pick leaves this screen through the navigation controller and comes back
 * through the picked flow, where a LaunchedEffect saves it and calls onDone.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import su.selromex.elrovik.di.AppDependencies
import su.selromex.elrovik.model.VehicleDto
import su.selromex.elrovik.ui.components.EquipmentTiles
import su.selromex.elrovik.ui.components.PrimaryButton
import su.selromex.elrovik.ui.components.SecondaryButton
import su.selromex.elrovik.ui.components.Tiles
import su.selromex.elrovik.ui.components.VehicleForm
import su.selromex.elrovik.ui.components.plateError
import su.selromex.elrovik.ui.strings.Strings
import su.selromex.elrovik.ui.theme.muted

/**
 * Онбординг по шагам: -1 — согласие, 0 — профиль авто, 1 — снаряжение,
 * 2 — готовность, дальше — «я здесь обычно» (дом через выбор на карте).
 */
@Composable
fun OnboardingScreen(controller: NavHostController? = null, onDone: () -> Unit) {
    val r = AppDependencies.repo
    val scope = rememberCoroutineScope()
    val meState by r.me.collectAsState()
    val knowledge by r.knowledge.collectAsState()
    val picked by r.picked.collectAsState()
    // -1 — согласие ещё не дано
    val stepState = remember { mutableIntStateOf(if (meState?.consentGiven == true) 0 else -1) }
    // stepState is kept as a holder, not only delegated, so the save functions below receive the
    // state itself; its start value is computed once, so a later change to consentGiven does not
    // move the step.
    var step by stepState
    // Shared by every step and by the home save. It is set from a failure's message, so a failure
    // whose message is null sets it to null and shows nothing.
    var error by remember { mutableStateOf<String?>(null) }

    // Запускает действие шага в scope экрана; сообщение об ошибке показывается под шагом.
    fun launchGuarded(block: suspend () -> Unit): Job =
        scope.launch { runCatching { block() }.onFailure { error = it.message } }

    // Until the profile is loaded nothing is drawn and the effect below is not started.
    val me = meState ?: return

    // Точка, выбранная на карте для дома, возвращается сюда через picked.
    LaunchedEffect(picked) {
        // Only a pick for the "home" target is handled; a pick for any other target is left in
        // picked untouched.
        val (target, point) = picked ?: return@LaunchedEffect
        if (target == "home") {
            // The save runs in the screen scope rather than inside this effect, because Compose
            // cancels the effect's coroutine whenever picked changes.
            r.consumePicked()
            // onDone runs only after saveHomeLocation succeeds. On failure the error shows and the
            // screen stays.
            scope.launch(block = saveHomeLocation(r, point, onDone) { error = it })
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Прогресс из четырёх сегментов, показывается после согласия.
        if (step >= 0) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                // A segment is full when its index is at most step, so step 1 fills segments 0 and
                // 1, and step 3 or higher fills all four.
                repeat(4) { i ->
                    LinearProgressIndicator(
                        progress = { if (i <= step) 1f else 0f },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
        when (step) {
            -1 -> {
                // Remembered inside this branch, so the tick is lost once the step leaves -1.
                var consent by remember { mutableStateOf(false) }
                Text(Strings.get("appName"), style = MaterialTheme.typography.headlineSmall)
                Text(Strings.get("tagline"), color = muted)
                Row(
                    Modifier.fillMaxWidth().toggleable(consent, role = Role.Checkbox) { consent = it },
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(consent, null) // переключается через toggleable всей строки
                    Spacer(Modifier.width(8.dp))
                    Text(Strings.get("login.consent"))
                }
                TextButton(onClick = { AppDependencies.platform.openUrl("https://app.example/privacy") }) {
                    Text("Реквизиты оператора и 15-ФЗ")
                }
                // Stays disabled until the consent row is ticked.
                PrimaryButton(Strings.get("onb.next"), enabled = consent) {
                    launchGuarded {
                        // The step advances only after patchMe returns. On failure the user
                        // stays here with the error shown.
                        patchMe(r, stepState)
                    }
                }
            }
            0 -> {
                // With no saved vehicle the form starts from four empty strings.
                val vehicleState = remember { mutableStateOf(me.vehicle ?: VehicleDto("", "", "", "")) }
                var vehicle by vehicleState
                var plateError by remember { mutableStateOf<String?>(null) }
                Text(Strings.get("onb.vehicle.title"), style = MaterialTheme.typography.headlineSmall)
                Text(Strings.get("onb.vehicle.hint"), color = muted)
                VehicleForm(vehicle, { vehicle = it; plateError = null }, plateError)
                PrimaryButton(Strings.get("onb.next")) {
                    // A plate error stops here before any save; editing the form clears it again.
                    plateError = plateError(vehicle)
                    if (plateError != null) return@PrimaryButton
                    launchGuarded {
                        // The save is skipped when the edited vehicle equals the saved one. If
                        // saveVehicle throws, runCatching catches it before step = 1, so the user
                        // stays on step 0.
                        if (vehicle != me.vehicle) saveVehicle(me, r, vehicleState, stepState)
                        step = 1
                    }
                }
            }
            1 -> {
                // Null when no vehicle is saved yet; it is passed on to the save as is.
                val vehicleId = me.vehicle?.id
                val equipmentState = remember { mutableStateOf(me.equipment.toSet()) }
                var equipment by equipmentState
                Text(Strings.get("onb.equipment.title"), style = MaterialTheme.typography.headlineSmall)
                Text(Strings.get("onb.equipment.hint"), color = muted)
                // Each tile click toggles membership: with {A}, clicking A gives {} and clicking B
                // gives {A, B}. While knowledge is null no tiles are drawn, but the buttons still
                // work.
                knowledge?.let { k ->
                    EquipmentTiles(k.equipment, equipment) { code ->
                        equipment = if (code in equipment) equipment - code else equipment + code
                    }
                }
                PrimaryButton(Strings.get("onb.next")) {
                    launchGuarded { saveVehicleEquipment(vehicleId, r, equipmentState, stepState) }
                }
                // Moves on without saving, so the equipment choices made here are dropped.
                SecondaryButton(Strings.get("onb.skip")) { step = 2 }
            }
            2 -> {
                val readinessState = remember { mutableStateOf(me.readiness.toSet()) }
                var readiness by readinessState
                Text(Strings.get("onb.readiness.title"), style = MaterialTheme.typography.headlineSmall)
                Text(Strings.get("onb.readiness.hint"), color = muted)
                // Tiles receives each readiness item as a pair of its code and title, and it
                // toggles codes the same way as the equipment step.
                knowledge?.let { k ->
                    Tiles(k.readiness.map { it.code to it.title }, readiness, { code ->
                        readiness = if (code in readiness) readiness - code else readiness + code
                    })
                }
                PrimaryButton(Strings.get("onb.next")) {
                    launchGuarded { sendReadiness(r, readinessState, stepState) }
                }
                // Moves on without sending the readiness selection.
                SecondaryButton(Strings.get("onb.skip")) { step = 3 }
            }
            else -> {
                // Covers step 3 and any higher value, so the progress bar is then fully filled.
                Text(Strings.get("onb.presence.title"), style = MaterialTheme.typography.headlineSmall)
                Text(Strings.get("onb.presence.hint"), color = muted)
                Text(Strings.get("presence.home.desc"), color = muted)
                PrimaryButton(Strings.get("presence.home.set")) {
                    // Without a controller there is no map to pick from, so this button finishes
                    // onboarding directly.
                    if (controller != null) controller.navigate("pick/home") else onDone()
                }
                // Finishes onboarding without a home location.
                SecondaryButton(Strings.get("onb.done")) { onDone() }
            }
        }
        // Drawn outside the when block, so an error stays visible after the step changes.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
