/*
 * Shows one request to a helper and lets them act on it according to its state and their own
 * response. The card is loaded into local state by reload() and fetched again whenever the
 * repository's latest event concerns this id and after each successful action. The single when
 * block picks exactly one set of actions: respond or withdraw while the request is open; contacts,
 * code entry and cancellation once chosen; photos and completion after confirmation; and a review
 * when the request is closed. Every server call runs through launchAction, so any failure ends up
 * as the error text under the card.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import su.selromex.elrovik.di.AppDependencies
import su.selromex.elrovik.model.RequestDto
import su.selromex.elrovik.model.RequestState
import su.selromex.elrovik.model.ResponseStatus
import su.selromex.elrovik.model.VehicleDto
import su.selromex.elrovik.ui.components.ButtonGroup
import su.selromex.elrovik.ui.components.Chip
import su.selromex.elrovik.ui.components.CompleteButtons
import su.selromex.elrovik.ui.components.ConfirmDialog
import su.selromex.elrovik.ui.components.distanceEta
import su.selromex.elrovik.ui.components.fmtReward
import su.selromex.elrovik.ui.components.Avatar
import su.selromex.elrovik.ui.components.Loading
import su.selromex.elrovik.ui.components.MapView
import su.selromex.elrovik.ui.components.PrimaryButton
import su.selromex.elrovik.ui.components.ReviewSection
import su.selromex.elrovik.ui.components.Section
import su.selromex.elrovik.ui.components.SecondaryButton
import su.selromex.elrovik.ui.components.StateBadge
import su.selromex.elrovik.ui.components.UrgencyChip
import su.selromex.elrovik.ui.components.VehicleLine
import su.selromex.elrovik.ui.strings.Strings
import su.selromex.elrovik.ui.theme.muted
import su.selromex.elrovik.ui.theme.warning

/** Карточка заявки для помощника: запрос, карта, действия, переписка, отзыв. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun HelperRequestScreen(nav: NavHostController, id: Long, @Suppress("UNUSED_PARAMETER") extra: String?) {
    // The repository flows are collected as Compose state, so a new knowledge value, event or
    // position recomposes the screen and restarts the effects keyed on them.
    val repo = AppDependencies.repo
    val platform = AppDependencies.platform
    val scope = rememberCoroutineScope()
    val knowledge by repo.knowledge.collectAsState()
    val lastEvent by repo.events.collectAsState()
    val pos by repo.position.collectAsState()
    var req by remember { mutableStateOf<RequestDto?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var text by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var showCancel by remember { mutableStateOf(false) }

    // Replaces the whole card with a fresh copy from the server. All action handlers call it after
    // their request so the when block below re-evaluates against the new state.
    suspend fun reload() { req = repo.api.helperCard(id) }
    LaunchedEffect(id) { launchAction(scope, { error = it }) { reload() } }
    // On the first composition lastEvent may be null, so only the initial load runs; later, an
    // event for another request id is ignored.
    LaunchedEffect(lastEvent) { if (lastEvent?.requestId == id) launchAction(scope, { error = it }) { reload() } }

    // Until the first card arrives, the composable shows Loading and returns early, so nothing
    // below runs yet, including the tracking effect.
    val r = req ?: run { Loading(); return }
    val kn = knowledge
    val ai = r.aiCard

    // фоновый GPS — пока мы выбраны и выполнение ещё идёт
    LaunchedEffect(r.isChosenHelper, r.state, pos) {
        val myPos = pos
        if (r.isChosenHelper && r.state.isActive && myPos != null) runCatching { repo.api.postTrack(id, myPos.lat, myPos.lon) }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(ai.title ?: Strings.get("helper.title"), style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
            StateBadge(r)
        }
        Text(fmtReward(r.rewardRub), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text(distanceEta(r.roadDistanceM, r.etaS), color = muted)
        if (r.unverified) Text(Strings.get("helper.unverified"), color = warning)
        // At most three equipment chips are shown. Each uses its title from knowledge when
        // available and otherwise the raw value.
        ButtonGroup { UrgencyChip(ai.urgency); ai.equipmentNeeded.take(3).forEach { Chip(kn?.equipmentTitle(it) ?: it) } }
        // The section with the requester's avatar, name and vehicle appears only when the
        // description is non-empty.
        if (r.description.isNotEmpty()) Section(Strings.get("helper.title")) {
            Text(r.description)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Avatar(r.requesterAvatarUrl, r.requesterName)
                Column { Text(r.requesterName, fontWeight = FontWeight.SemiBold); VehicleLine(r.vehicle, octaneSuffix(r.vehicle)) }
            }
        }
        // An exact point is shown closer (zoom 15) than an approximate one (zoom 13).
        MapView(Modifier.fillMaxWidth().height(240.dp), center = r.point, zoom = if (r.pointIsExact) 15.0 else 13.0,
            location = pos, marker = r.point)

        // действия по состоянию
        when {
            // A helper who withdrew sees the respond form again. A blank comment is sent as null
            // rather than as whitespace.
            r.state == RequestState.OPEN && (r.myResponse == null || r.myResponse?.status == ResponseStatus.WITHDRAWN) -> {
                OutlinedTextField(text, { text = it }, modifier = Modifier.fillMaxWidth(), placeholder = helperComment)
                PrimaryButton(Strings.get("helper.respond")) { launchAction(scope, { error = it }) {
                    repo.api.respond(id, text.takeIf { it.isNotBlank() }); reload()
                } }
            }
            r.state == RequestState.OPEN && r.myResponse?.status == ResponseStatus.PENDING -> {
                Text(Strings.get("helper.responded"))
                SecondaryButton(Strings.get("helper.withdraw")) { launchAction(scope, { error = it }) { repo.api.withdraw(id); reload() } }
            }
            // Covers an open request whose own response has any other status than none, WITHDRAWN
            // or PENDING.
            r.state == RequestState.OPEN -> Text(Strings.get("helper.notChosen"), color = muted)
            r.isChosenHelper && (r.state == RequestState.CHOSEN || r.state == RequestState.CONFIRMED) -> {
                Section(Strings.get("helper.chosen")) {
                    ButtonGroup {
                        // The call and Telegram buttons appear only when the contact carries that
                        // field. The route button is always shown.
                        r.contact?.phone?.let { phone -> OutlinedButton({ platform.dial(phone) }, content = myCall) }
                        r.contact?.telegram?.let { tg -> OutlinedButton({ platform.openUrl("https://t.me/$tg") }, content = myTelegram) }
                        // The route link leaves the origin before the tilde empty and sets only
                        // the request point as destination.
                        OutlinedButton({ platform.openUrl("https://yandex.ru/maps/?rtext=~${r.point.lat},${r.point.lon}&rtt=auto") }, content = helperRoute)
                    }
                }
                if (r.state == RequestState.CHOSEN) {
                    // Input is reduced to digits and cut to four, so typing "12a345" stores
                    // "1234". The confirm button stays disabled until exactly four digits are
                    // present.
                    OutlinedTextField(code, { code = it.filter(Char::isDigit).take(4) }, modifier = Modifier.fillMaxWidth(),
                        placeholder = helperEnterCode, singleLine = true)
                    PrimaryButton(Strings.get("helper.confirm"), enabled = code.length == 4) {
                        launchAction(scope, { error = it }) { repo.api.confirmCode(id, code); reload() }
                    }
                    SecondaryButton(Strings.get("helper.cancelTrip")) { showCancel = true }
                    if (showCancel) ConfirmDialog(Strings.get("helper.cancelTrip.confirm"), Strings.get("helper.cancelTrip"), Strings.get("common.back"), { showCancel = false }) {
                        // The trip is cancelled by withdrawing the response; the request goes back to search.
                        launchAction(scope, { error = it }) { repo.api.withdraw(id); reload() }
                    }
                } else {
                    ButtonGroup {
                        // pickPhoto hands back null when nothing is chosen, and then no upload is
                        // launched. Uploads do not call reload, so the card is not refreshed
                        // afterwards.
                        OutlinedButton({ platform.pickPhoto { bytes -> bytes?.let { launchAction(scope, { error = it }) {
                            uploadBeforePhoto(repo, id, bytes) } } } }, content = photoBefore)
                        OutlinedButton({ platform.pickPhoto { bytes -> bytes?.let { launchAction(scope, { error = it }) {
                            uploadAfterPhoto(repo, id, bytes) } } } }, content = photoAfter)
                    }
                    // Once this helper has reported completion, the buttons are replaced by a
                    // waiting message until the card's state changes.
                    if (!r.completedByMe)
                        CompleteButtons { res -> launchAction(scope, { error = it }) { repo.api.complete(id, res); reload() } }
                    else Text(Strings.get("my.waitOther"), color = muted)
                }
            }
            r.state.isClosed -> {
                // A review form appears only for the chosen helper, only for DONE, and only before
                // their review is given. Other closed outcomes show a status line instead.
                if (r.isChosenHelper && !r.myReviewGiven && r.state == RequestState.DONE)
                    ReviewSection { rating, comment -> launchAction(scope, { error = it }) {
                        repo.api.review(id, rating, comment); reload() } }
                else Text(listOfNotNull(Strings.get("my.state.${r.state.db}"), outcomeText(r)).joinToString(" · "), color = muted)
            }
            else -> Text(Strings.get("helper.notChosen"), color = muted)
        }

        if (r.isChosenHelper) RequestTalk(r)
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/** Запускает действие в scope; текст ошибки отдаётся в setError. */
private fun launchAction(scope: CoroutineScope, setError: (String?) -> Unit, block: suspend () -> Unit) = scope.launch {
    try { block() } catch (e: Throwable) { setError(e.message) }
}

/** Суффикс с октановым числом для строки с машиной или пустая строка. */
fun octaneSuffix(v: VehicleDto): String = v.octane?.let { ", " + Strings.format("vehicle.octane.value", it) } ?: ""
