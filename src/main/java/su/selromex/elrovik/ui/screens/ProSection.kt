/*
 * Shows the profile's pro section and, while the user has neither a pro name nor a pending
 * application, a form for applying. The form fields sit in saveable state, and the point is chosen
 * on a separate picker screen. The picker's result comes back through the shared repo.picked
 * value, and the LaunchedEffect copies it into the form. Sending checks the required fields, calls
 * applyPro in a coroutine and passes the response to repo.setMe. Any validation or request error
 * is kept in err and shown under the section.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import su.selromex.elrovik.di.AppDependencies
import su.selromex.elrovik.model.Me
import su.selromex.elrovik.model.ProApplyDto
import su.selromex.elrovik.ui.components.ButtonGroup
import su.selromex.elrovik.ui.components.PrimaryButton
import su.selromex.elrovik.ui.components.Section
import su.selromex.elrovik.ui.strings.Strings
import su.selromex.elrovik.ui.theme.muted

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ProSection(nav: NavHostController, m: Me) {
    val repo = AppDependencies.repo
    val scope = rememberCoroutineScope()
    val picked by repo.picked.collectAsState()
    // Starts false, so the form stays collapsed until the apply button is pressed.
    val open = rememberSaveable { mutableStateOf(false) }
    val name = rememberSaveable { mutableStateOf("") }
    val kind = rememberSaveable { mutableStateOf<String?>(null) }
    // The phone starts from the profile's phone, or empty when the profile has none.
    val phone = rememberSaveable { mutableStateOf(m.phone ?: "") }
    val note = rememberSaveable { mutableStateOf("") }
    val latPick = rememberSaveable { mutableStateOf<Double?>(null) }
    val lonPick = rememberSaveable { mutableStateOf<Double?>(null) }
    // Uses remember rather than rememberSaveable, so an error message is lost on recreation while
    // the typed fields survive.
    val err = remember { mutableStateOf<String?>(null) }

    // Coming back from the point picker with a coordinate
    LaunchedEffect(picked) {
        // A null picked value means nothing came back, so the effect stops here.
        val (purpose, point) = picked ?: return@LaunchedEffect
        // Only results tagged "pro" are taken and cleared with consumePicked, so the same point is
        // not applied twice; results with other tags are left in place.
        if (purpose == "pro") {
            repo.consumePicked()
            latPick.value = point.lat
            lonPick.value = point.lon
        }
    }

    Section(Strings.get("pro.title")) {
        // Branch order matters: a connected pro name wins over a pending status, and only then
        // does the collapsed or open form state apply.
        when {
            m.proName != null ->
                Text(Strings.format("pro.connected", m.proName), color = muted)
            m.proApplicationStatus == "pending" ->
                Text(Strings.get("pro.pending"), color = muted)
            !open.value -> {
                // A rejected application shows its own text but still offers the apply button
                // again.
                Text(
                    Strings.get(if (m.proApplicationStatus == "rejected") "pro.rejected" else "pro.hint"),
                    color = muted,
                )
                OutlinedButton({ open.value = true }, Modifier.fillMaxWidth()) { Text(Strings.get("pro.apply")) }
            }
            else -> {
                OutlinedTextField(name.value, { name.value = it }, label = { Text(Strings.get("pro.name")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Text(Strings.get("pro.kind"), color = muted)
                ButtonGroup {
                    for (k in listOf("tow", "tire", "electric", "fuel", "other"))
                        // The chips form a single choice: clicking one replaces kind, and only the
                        // chip equal to kind is shown selected.
                        FilterChip(kind.value == k, { kind.value = k }, { Text(Strings.get("pro.kind.$k")) })
                }
                OutlinedTextField(phone.value, { phone.value = it }, label = { Text(Strings.get("pro.phone")) }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), modifier = Modifier.fillMaxWidth())
                OutlinedButton({
                    // With a point already chosen, it is passed to the picker as a query, e.g. lat
                    // 55.7 and lon 37.6 give "pick/pro?lat=55.7&lon=37.6"; otherwise the route is
                    // plain "pick/pro".
                    val seed = if (latPick.value == null) "" else "?lat=${latPick.value}&lon=${lonPick.value}"
                    nav.navigate("pick/pro$seed")
                }, Modifier.fillMaxWidth()) {
                    Text(Strings.get(if (latPick.value != null) "pro.pointSet" else "pro.point"))
                }
                OutlinedTextField(note.value, { note.value = it }, label = { Text(Strings.get("pro.note")) }, modifier = Modifier.fillMaxWidth())
                PrimaryButton(Strings.get("pro.send")) {
                    val k = kind.value
                    val lat = latPick.value
                    val lon = lonPick.value
                    // Every field except the note is required, and both coordinates must be set.
                    if (name.value.isBlank() || k == null || phone.value.isBlank() || lat == null || lon == null) {
                        err.value = Strings.get("pro.required")
                    } else {
                        scope.launch {
                            try {
                                // Text values are trimmed, and a note that is blank after trimming
                                // is sent as null.
                                repo.setMe(repo.api.applyPro(ProApplyDto(name.value.trim(), k, phone.value.trim(), lat, lon, note.value.trim().ifEmpty { null })))
                                open.value = false; err.value = null
                            } catch (e: Throwable) { err.value = e.message }
                        }
                    }
                }
            }
        }
        // The error line is drawn after whichever branch is shown.
        err.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
