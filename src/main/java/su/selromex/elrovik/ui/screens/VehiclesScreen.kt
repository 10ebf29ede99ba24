/*
 * Renders the vehicles screen: a card for each vehicle in the repository's profile, one expandable
 * editor at a time, a form for adding a vehicle, and readiness tiles. Every button passes a
 * suspend repository call to the local run helper. The helper launches the call in the screen's
 * coroutine scope and shows any failure message at the bottom. A single selectedId state decides
 * which editor is open. It is passed as a MutableState into the delete and add calls so they can
 * change it after they finish. VehicleEditor keeps a draft copy of a vehicle and reports it only
 * on a valid, changed save.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import su.selromex.elrovik.di.AppDependencies
import su.selromex.elrovik.model.Knowledge
import su.selromex.elrovik.model.Plate
import su.selromex.elrovik.model.VehicleDto
import su.selromex.elrovik.ui.components.Chip
import su.selromex.elrovik.ui.components.ColorDot
import su.selromex.elrovik.ui.components.ConfirmDialog
import su.selromex.elrovik.ui.components.PrimaryButton
import su.selromex.elrovik.ui.components.Section
import su.selromex.elrovik.ui.components.SecondaryButton
import su.selromex.elrovik.ui.components.Tiles
import su.selromex.elrovik.ui.components.ButtonGroup
import su.selromex.elrovik.ui.components.EquipmentTiles as EquipmentTilesComponent
import su.selromex.elrovik.ui.components.VehicleForm
import su.selromex.elrovik.ui.components.plateError
import su.selromex.elrovik.ui.strings.Strings
import su.selromex.elrovik.ui.theme.muted
import su.selromex.elrovik.ui.theme.success

/**
 * Value of selectedId that opens the new-vehicle form; it differs from 0, which the edit toggle
 * uses to mean that no editor is open.
 */
private const val NEW = -1L

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun VehiclesScreen(nav: NavHostController) {
    val repo = AppDependencies.repo
    val scope = rememberCoroutineScope()
    val meState = repo.me.collectAsState()
    val knowledgeState = repo.knowledge.collectAsState()
    // Nothing is drawn until both the profile and knowledge flows hold a non-null value; the
    // screen recomposes and passes these returns once they do.
    val me = meState.value ?: return
    val knowledge = knowledgeState.value ?: return
    // Starts on the current vehicle's editor, or on the new-vehicle form when no vehicle is
    // current. With no keys, remember computes this once, so a later change of current vehicle
    // does not move the selection.
    val selectedState = remember { mutableStateOf(me.vehicle?.id ?: NEW) }
    var selectedId by selectedState
    var error by remember { mutableStateOf<String?>(null) }

    // Runs a repository action and shows its failure message below the screen content.
    fun run(action: suspend () -> Unit): Job =
        scope.launch {
            // Cleared as each action starts, so a successful later action removes an earlier
            // failure message.
            error = null
            // A thrown exception is caught here instead of escaping the launched coroutine; a null
            // message leaves no text shown.
            runCatching { action() }.onFailure { error = it.message }
        }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(Strings.get("vehicles.title"), style = MaterialTheme.typography.headlineSmall)
        Text(Strings.get("vehicles.hint"), style = MaterialTheme.typography.bodySmall, color = muted)
        me.vehicles.forEach { dto ->
            OutlinedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        ColorDot(dto.color, 18.dp)
                        Column(Modifier.weight(1f)) {
                            Text("${dto.make} ${dto.model}", fontWeight = FontWeight.SemiBold)
                            Text(dto.plate, style = MaterialTheme.typography.bodySmall, color = muted)
                        }
                        // The chip marks the current vehicle, and the make-current button is
                        // offered only on the other vehicles.
                        if (dto.current) Chip(Strings.get("vehicles.currentBadge"), success)
                    }
                    ButtonGroup {
                        if (!dto.current) OutlinedButton(onClick = { run { setCurrentVehicle(repo, dto) } }) { Text(Strings.get("vehicles.makeCurrent")) }
                        // Toggles the editor of this vehicle; 0 means no vehicle is expanded.
                        TextButton(onClick = { selectedId = if (selectedId == dto.id) 0L else dto.id!! }) {
                            Text(Strings.get(if (selectedId == dto.id) "vehicles.collapse" else "vehicles.edit"))
                        }
                    }
                    // Only the card whose id matches the selection shows its editor and equipment
                    // tiles.
                    if (selectedId == dto.id) {
                        // Delete is offered only while more than one vehicle exists, so the last
                        // vehicle cannot be removed here; passing null hides the button in
                        // VehicleEditor.
                        VehicleEditor(
                            dto = dto,
                            onChange = { v -> run { updateVehicle(repo, dto, v) } },
                            onDelete = if (me.vehicles.size > 1) { {
                                // deleteVehicle closes the editor of the removed id once the call
                                // returns without throwing.
                                run { deleteVehicle(repo, dto, selectedState) }
                            } } else null,
                        )
                        HorizontalDivider()
                        Text(Strings.get("vehicles.equipment"), style = MaterialTheme.typography.titleSmall)
                        // Each tap sends this vehicle's whole new equipment list, built by
                        // EquipmentTiles below.
                        EquipmentTiles(
                            knowledge = knowledge,
                            selected = dto.equipment,
                            onChange = { next -> run { setVehicleEquipment(repo, dto, next) } },
                        )
                    }
                }
            }
        }
        // Because selectedId holds one value, opening this form collapses any card editor, and
        // tapping Edit on a card closes the form.
        if (selectedId == NEW) {
            Section(Strings.get("vehicles.new")) {
                // Starts from an empty vehicle, so Save stays disabled until make, model, color
                // and plate are all filled in; no delete is offered.
                VehicleEditor(
                    dto = VehicleDto("", "", "", ""),
                    onChange = { v -> run {
                        // A new vehicle is made current only when it is the first one. Its editor
                        // opens once it is added.
                        addVehicleAndOpen(me, repo, v.copy(current = me.vehicles.isEmpty()), selectedState)
                    } },
                )
            }
        } else {
            SecondaryButton("+ " + Strings.get("vehicles.add"), onClick = { selectedId = NEW })
        }
        Section(Strings.get("profile.readiness")) {
            Tiles(
                items = knowledge.readiness.map { it.code to it.title },
                selected = me.readiness.toSet(),
                { code ->
                    val next = if (code in me.readiness) me.readiness - code else me.readiness + code
                    run { setReadiness(repo, next) }
                },
            )
        }
        // Shows the latest failure from run after all other content.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/**
 * Adapts a list of selected equipment slugs to the tile component, which takes a set. A tap
 * removes the slug if present or appends it, so with [x] selected, tapping y reports [x, y] and
 * tapping x reports [].
 */
@Composable
fun EquipmentTiles(knowledge: Knowledge, selected: List<String>, onChange: (List<String>) -> Unit) {
    EquipmentTilesComponent(
        items = knowledge.equipment,
        selected = selected.toSet(),
    ) { slug ->
        onChange(if (slug in selected) selected - slug else selected + slug)
    }
}

/**
 * Edits a copy of one vehicle and reports it through onChange only on save; onDelete, when given,
 * adds a delete button behind a confirmation.
 */
@Composable
private fun VehicleEditor(
    dto: VehicleDto,
    onChange: (VehicleDto) -> Unit,
    onDelete: (() -> Unit)? = null,
) {
    // Keyed on dto, so when a changed vehicle arrives, the draft resets to it and unsaved edits
    // are dropped; if the repository emits the saved vehicle, its normalized plate replaces the
    // typed one.
    var draft by remember(dto) { mutableStateOf(dto) }
    // Not keyed on dto, so it survives a dto change; any edit in the form clears it.
    var plateError by remember { mutableStateOf<String?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }

    VehicleForm(
        v = draft,
        onChange = { draft = it; plateError = null },
        error = plateError,
    )
    // All four text fields must be non-blank; whitespace-only text counts as blank.
    val valid = listOf(draft.make, draft.model, draft.color, draft.plate).all { it.isNotBlank() }
    // Compares the draft with the stored vehicle by value, so Save enables only after a field
    // really differs; reverting an edit disables it again.
    val dirty = draft != dto
    PrimaryButton(Strings.get("vehicles.save"), enabled = valid && dirty) {
        // The plate check runs only on click; a message shows in the form and blocks the save.
        plateError = plateError(draft)
        if (plateError == null) {
            // Only the sent copy carries the normalized plate; the draft keeps the text as typed.
            onChange(draft.copy(
                plate = Plate.normalize(draft.plate, draft.plateOther),
            ))
        }
    }
    if (onDelete != null) {
        TextButton(onClick = { confirmDelete = true }) { Text(Strings.get("vehicles.delete")) }
        if (confirmDelete) {
            // OK does not reset confirmDelete, so the dialog closes only when this editor leaves
            // the screen; after a failed delete it stays open while the error shows below.
            ConfirmDialog(
                text = Strings.get("vehicles.delete.confirm"),
                ok = Strings.get("common.ok"),
                dismiss = Strings.get("common.cancel"),
                onOk = { onDelete() },
                onDismiss = { confirmDelete = false },
            )
        }
    }
}
