package su.selromex.elrovik.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.geo.Geo
import su.selromex.elrovik.model.ContactView
import su.selromex.elrovik.model.RequestDto
import su.selromex.elrovik.model.RequestState
import su.selromex.elrovik.platform.PlatformServices
import su.selromex.elrovik.ui.components.Avatar
import su.selromex.elrovik.ui.components.ButtonGroup
import su.selromex.elrovik.ui.components.ConfirmDialog
import su.selromex.elrovik.ui.components.VehicleLine
import su.selromex.elrovik.ui.strings.Strings
import su.selromex.elrovik.ui.theme.muted

// Chosen helper's row, the contact buttons, the track and unchoose controls.
@Composable
private fun ColumnScope.ChosenHelperRow(
    dto: RequestDto,
    scope: CoroutineScope,
    repo: Repo,
    requestId: Long,
    view: ContactView,
    services: PlatformServices,
    showConfirm: MutableState<Boolean>,
    pending: MutableState<Boolean>,
    message: MutableState<String>
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Avatar(url = dto.chosen?.helper?.avatarUrl, name = view.displayName)
        Column {
            Text(view.displayName, fontWeight = FontWeight.SemiBold)
            // The vehicle's plate is replaced by the contact view's plate, with null becoming an
            // empty string; no line is drawn without a chosen helper's vehicle.
            dto.chosen?.helper?.vehicle?.let { VehicleLine(it.copy(plate = view.plate ?: "")) }
        }
    }
    // Contact buttons; only the contacts that are set get a button.
    ButtonGroup {
        view.phone?.let { OutlinedButton(onClick = { services.dial(it) }) { Text(Strings.get("myDetails.phone")) } }
        view.telegram?.let { OutlinedButton(onClick = { services.openUrl("https://t.me/$it") }) { Text(Strings.get("myDetails.telegram")) } }
        view.vk?.let { OutlinedButton(onClick = { services.openUrl("https://vk.com/id$it") }) { Text(Strings.get("myDetails.vk")) } }
    }

    // ETA and the unchoose control appear only in the CHOSEN state.
    if (dto.state == RequestState.CHOSEN) {
        Text("${Strings.get("my.track")} · ${Geo.formatEta(dto.chosen?.etaS)}", color = muted)
        OutlinedButton({ setConfirmShown(showConfirm, true) }) { Text(Strings.get("my.unchoose")) }
        if (isConfirmShown(showConfirm)) {
            ConfirmDialog(
                Strings.get("my.unchoose.confirm"),
                Strings.get("my.unchoose"),
                Strings.get("common.back"),
                { setConfirmShown(showConfirm, false) }
            ) {
                // The dialog is hidden and pending cleared only after unchoose returns; if it
                // throws, the rest of this block is skipped.
                runRequest(scope, message) {
                    repo.unchoose(requestId)
                    setConfirmShown(showConfirm, false)
                    pending.value = false
                }
            }
        }
    }
}

// Meeting code, drawn large with wide letter spacing.
@Composable
private fun ColumnScope.MeetCodeSection(dto: RequestDto) {
    // Throws NullPointerException when meetCode is null, so callers must only show this section
    // once a code is set.
    val code = dto.meetCode!!
    Text(code, fontSize = 36.sp, fontWeight = FontWeight.Bold, letterSpacing = 8.sp)
    Text(Strings.get("my.meetCodeHint"), color = muted)
}
