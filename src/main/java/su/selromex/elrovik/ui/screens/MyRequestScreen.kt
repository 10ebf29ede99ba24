/*
 * Shows one of the user's own requests, loaded by id, and builds its sections from the request's
 * state: open, chosen, confirmed, closed, or draft, which is sent to the create wizard. The screen
 * keeps the request, the assistant dialog, the helper's track, the error text and the form inputs
 * in remembered states, and passes them down to the section composables. Every server action goes
 * through runAction, which launches on the screen's coroutine scope and writes any failure message
 * into the one shared error state shown at the bottom. loadRequest fills the request, dialog and
 * track states and hands the request to the repo as the active one, and an effect keyed on
 * repo.active reloads when that active request changes.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.di.AppDependencies
import su.selromex.elrovik.geo.Geo
import su.selromex.elrovik.model.AiMessage
import su.selromex.elrovik.model.ContactView
import su.selromex.elrovik.model.LatLon
import su.selromex.elrovik.model.MapPoi
import su.selromex.elrovik.model.MapPoint
import su.selromex.elrovik.model.Outcome
import su.selromex.elrovik.model.RequestDto
import su.selromex.elrovik.model.RequestState
import su.selromex.elrovik.model.ResponseDto
import su.selromex.elrovik.model.ResponseStatus
import su.selromex.elrovik.platform.PlatformServices
import su.selromex.elrovik.ui.components.Avatar
import su.selromex.elrovik.ui.components.ButtonGroup
import su.selromex.elrovik.ui.components.Chip
import su.selromex.elrovik.ui.components.CompleteButtons
import su.selromex.elrovik.ui.components.ConfirmDialog
import su.selromex.elrovik.ui.components.Loading
import su.selromex.elrovik.ui.components.PrimaryButton
import su.selromex.elrovik.ui.components.ReviewSection
import su.selromex.elrovik.ui.components.Section
import su.selromex.elrovik.ui.components.SecondaryButton
import su.selromex.elrovik.ui.components.StateBadge
import su.selromex.elrovik.ui.components.StepsSection
import su.selromex.elrovik.ui.components.VehicleLine
import su.selromex.elrovik.ui.components.distanceEta
import su.selromex.elrovik.ui.components.fixed
import su.selromex.elrovik.ui.components.fmtReward
import su.selromex.elrovik.ui.components.MapView
import su.selromex.elrovik.ui.components.pad2
import su.selromex.elrovik.ui.strings.Strings
import su.selromex.elrovik.ui.theme.Muted
import su.selromex.elrovik.ui.theme.Success
import su.selromex.elrovik.ui.theme.Warning

/**
 * Draws the request with the given id; nav is used to go to the create wizard for drafts, and to
 * the map or the checklists from the buttons.
 */
@Composable
fun MyRequestScreen(nav: NavHostController, id: Long) {
    val repo = AppDependencies.repo
    val platform = AppDependencies.platform
    val scope = rememberCoroutineScope()
    val knowledge by repo.knowledge.collectAsState()
    val active by repo.active.collectAsState()
    // Stays null until the first successful load, and the screen shows Loading for as long as it
    // is null.
    val r = remember { mutableStateOf<RequestDto?>(null) }
    val dialog = remember { mutableStateOf<List<AiMessage>>(emptyList()) }
    val track = remember { mutableStateOf<List<LatLon>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val input = remember { mutableStateOf("") }
    // Starts on "self", one of the four reason keys offered in CancelContent.
    val choice = remember { mutableStateOf("self") }
    val confirm = remember { mutableStateOf(false) }
    val confirmUnchoose = remember { mutableStateOf(false) }
    // Moves only on the 15-second tick, so a time-gated button can appear up to 15 s late: if
    // extendAvailableAt is 12:00:05 and the last tick was 12:00:00, the extend button shows from
    // the 12:00:15 tick.
    val now = remember { mutableStateOf(Clock.System.now()) }

    // Обновляем текущее время раз в 15 секунд, чтобы таймер на экране шёл.
    LaunchedEffect(id) {
        // The loop is keyed on id, so it restarts when id changes and is cancelled when the screen
        // leaves composition.
        while (true) { delay(15_000); now.value = Clock.System.now() }
    }
    // If this first load throws in repo.api.request, r stays null, so Loading keeps showing, and
    // the message goes into error state that is not drawn while loading.
    LaunchedEffect(id) { runAction(scope, error) { loadRequest(repo, id, r, dialog, track) } }
    // Перезагружаем запрос, когда у активного запроса меняются id, состояние, волна или отклики.
    LaunchedEffect(active?.id, active?.state, active?.wave, active?.responses?.map { it.status }) {
        // The delegated property is copied into a local val so that its id can be read after the
        // null check.
        val act = active
        // Changes to another active request are ignored; only this id triggers a reload, and so
        // does the active request going away while this one still shows as active (it has closed).
        if (act != null && act.id == id || act == null && r.value?.state?.isActive == true)
            runAction(scope, error) { loadRequest(repo, id, r, dialog, track) }
    }

    // The return ends this composition early, so none of the sections below run without a request.
    val dto = r.value ?: run { Loading(); return }

    // Черновик не показываем, переводим в мастер создания.
    if (dto.state == RequestState.DRAFT) {
        // popUpTo("map") pops the entries above map off the back stack, and the return keeps the
        // draft from being drawn here.
        LaunchedEffect(Unit) { nav.navigate("create") { popUpTo("map") } }
        return
    }

    // Чтение знаний подписывает экран на их обновления.
    knowledge

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // Uses the assistant card's title when there is one, and a fixed string otherwise.
            Text(
                dto.aiCard.title ?: Strings["my.title"],
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.headlineSmall,
            )
            StateBadge(dto)
        }
        if (dto.unverified) Chip(Strings["my.unverified"], Warning)
        // The last track point is the helper's latest known position; it is null when no track has
        // been loaded.
        val helper = track.value.lastOrNull()
        // Точки сервисов на карте — только после вызова профи.
        val pois = if (dto.prosCalled) {
            // Pros without a latitude get no map point.
            dto.pros.mapNotNull {
                if (it.lat != null) MapPoi(it.lat, it.lon!!, "pro", it.name, it.connected)
                else null
            }
        } else emptyList()
        // Centred on the request's own point at zoom 14.0, with that point also drawn as the
        // marker.
        MapView(
            Modifier.fillMaxWidth().height(260.dp),
            dto.point,
            14.0,
            // helper-метка только в состояниях CHOSEN и CONFIRMED.
            helpers = if (helper != null &&
                (dto.state == RequestState.CHOSEN || dto.state == RequestState.CONFIRMED)
            ) {
                listOf(MapPoint(helper.lat, helper.lon, "helper"))
            } else emptyList(),
            track = track.value,
            marker = dto.point,
            pois = pois,
        )
        // Таймер жизни открытого запроса.
        if (dto.state == RequestState.OPEN) {
            // Both callbacks run through runAction, so their failures show up in the shared error
            // text.
            LifetimeSection(
                dto,
                now.value,
                { runAction(scope, error) { extendRequest(repo, id, r) } },
                { runAction(scope, error) { callPros(repo, id, r) } },
            )
        }
        // The contact and meet-code sections appear only once the server has sent a contact view.
        dto.contact?.let { c ->
            Section(Strings["my.contact"]) {
                ContactContent(dto, scope, repo, id, c, platform, confirmUnchoose, r, error)
            }
            // This null check is what MeetCodeContent relies on when it reads meetCode with !!.
            if (dto.state == RequestState.CHOSEN && dto.meetCode != null) {
                Section(Strings["my.meetCode"]) {
                    MeetCodeContent(dto)
                }
            }
        }
        RequestTalk(dto)
        // Responses, pros and next steps are shown only while the request is open.
        if (dto.state == RequestState.OPEN) {
            Section(Strings["my.responses"]) {
                ResponsesContent(dto, scope, repo, id, r, error)
            }
            if (dto.prosCalled && dto.pros.isNotEmpty()) {
                Section(Strings["my.pros"]) {
                    ProsContent(dto, platform)
                }
            }
            // Блок «дальше» — когда профи вызваны и ожидающих откликов нет.
            if (dto.prosCalled && dto.responses.none { it.status == ResponseStatus.PENDING }) {
                Section(Strings["my.next"]) {
                    NextContent(platform, nav)
                }
            }
        }
        // Everything up to the else applies while the request is not closed; closed requests get
        // only a summary, a review and a way back to the map.
        if (!dto.state.isClosed) {
            StepsSection(Strings["create.actionsNow"], dto.aiCard.actionsNow)
            Section(Strings["my.assistant"]) {
                AssistantContent(dialog, scope, repo, id, input, r, error)
            }
            if (dto.state == RequestState.OPEN)
                SecondaryButton(Strings["my.solvedRemotely"], onClick = {
                    runAction(scope, error) { markSolvedRemotely(repo, id, r) }
                })
            // The completion buttons stay until this user has completed, then the wait text
            // replaces them until the other side does too.
            if (dto.state == RequestState.CONFIRMED && !dto.completedByMe)
                CompleteButtons { outcome -> runAction(scope, error) { completeRequest(repo, id, outcome, r) } }
            if (dto.state == RequestState.CONFIRMED && dto.completedByMe)
                Text(Strings["my.waitOther"], color = Muted)
            if (dto.state == RequestState.OPEN || dto.state == RequestState.CHOSEN) {
                Section(Strings["my.cancel"]) {
                    CancelContent(scope, repo, id, choice, confirm, r, error)
                }
            }
            // Passes the dto as it was in this composition, together with the platform services.
            SecondaryButton(Strings["my.share"], onClick = {
                runAction(scope, error) { shareRequest(repo, id, platform, dto) }
            })
        } else {
            // listOfNotNull drops a missing reward or outcome, so with both present the line reads
            // "reward · outcome", and with one present it shows just that one without a separator.
            Text(
                listOfNotNull(fmtReward(dto.rewardRub), outcomeText(dto)).joinToString(" · "),
                color = Muted,
            )
            // A review is offered only when a helper was chosen and this user has not yet
            // reviewed.
            if (dto.chosen != null && !dto.myReviewGiven)
                ReviewSection { rating, fb -> runAction(scope, error) { reviewRequest(repo, id, rating, fb, r) } }
            SecondaryButton(Strings["map.title"]) { nav.navigate("map") }
        }
        // No code here clears error, so a message stays until another failure replaces it.
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

// Runs the block in a new coroutine and stores the message of any failure in the error state.
private fun runAction(scope: CoroutineScope, error: MutableState<String?>, block: suspend () -> Unit): Job = scope.launch {
    // runCatching catches every Throwable, including cancellation; a failure with a null message
    // sets error to null and hides the text.
    runCatching { block() }.onFailure { error.value = it.message }
}

/**
 * Loads the request, then its assistant dialog, then its track, writing each into its state in
 * that order.
 */
internal suspend fun loadRequest(
    repo: Repo,
    id: Long,
    reqState: MutableState<RequestDto?>,
    aiState: MutableState<List<AiMessage>>,
    trackState: MutableState<List<LatLon>>
) {
    // Only this fetch is left uncaught, so a failure here stops the load before any state changes
    // and reaches the caller's runAction.
    val r = repo.api.request(id)
    reqState.value = r
    // The fresh request becomes the repo's active one; if repo.active then holds the same id,
    // state, wave and response statuses, the reload effect's keys do not change and it does not
    // run again.
    repo.setActive(reqState.value)
    // A failing dialog fetch is turned into an empty list, so the request still shows.
    val log = runCatching { repo.api.aiDialog(id) }.getOrElse { emptyList() }
    aiState.value = log
    // The track exists only once a helper has been chosen.
    if (reqState.value?.chosen == null) return
    val track = runCatching { repo.api.track(id) }.getOrElse { emptyList() }
    // Only the coordinates of each track point are kept.
    trackState.value = track.map { LatLon(it.lat, it.lon) }
}

// Lifetime section of a request: shows when it expires and, once they become
// available, the extend and call-pros actions.
@Composable
private fun LifetimeSection(dto: RequestDto, now: Instant, onExtend: () -> Unit, onPros: () -> Unit) {
    // Parses an ISO instant, yielding null for a missing or malformed value.
    fun at(s: String?): Instant? = s?.let { runCatching { Instant.parse(it) }.getOrNull() }

    // Without a parsable expiry the whole section is skipped, including the extend and pros
    // buttons.
    val expires = at(dto.expiresAt) ?: return
    // Converted to the device's time zone and shown as HH:MM, each part padded with pad2.
    val expLocal = expires.toLocalDateTime(TimeZone.currentSystemDefault())
    Text(Strings.format("my.expiresAt", "${expLocal.hour.pad2()}:${expLocal.minute.pad2()}"), color = Muted)
    val extAtInstant = at(dto.extendAvailableAt)
    // <= makes the button show from the exact available instant, as far as the 15-second now
    // allows.
    if (extAtInstant != null && extAtInstant <= now) {
        Text(Strings.get("my.extend.hint"), color = Warning)
        PrimaryButton(Strings.get("my.extend"), onClick = { onExtend() })
    }
    // Once pros have been called, prosAvailableAt is ignored and the call button never shows.
    val prosAtInstant = if (!dto.prosCalled) at(dto.prosAvailableAt) else null
    if (prosAtInstant != null && prosAtInstant <= now) {
        SecondaryButton(Strings.get("my.callPros"), onClick = { onPros() })
    }
}

// Chosen helper's row, the contact buttons, the track and unchoose controls.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ColumnScope.ContactContent(
    dto: RequestDto,
    scope: CoroutineScope,
    repo: Repo,
    requestId: Long,
    view: ContactView,
    services: PlatformServices,
    showConfirm: MutableState<Boolean>,
    r: MutableState<RequestDto?>,
    error: MutableState<String?>
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The photo comes from the chosen helper, but the name comes from the contact view.
        Avatar(url = dto.chosen?.helper?.avatarUrl, name = view.displayName)
        Column {
            Text(view.displayName, fontWeight = FontWeight.SemiBold)
            // The vehicle is shown with the contact view's plate, or an empty plate when the view
            // has none.
            dto.chosen?.helper?.vehicle?.let { VehicleLine(it.copy(plate = view.plate ?: "")) }
        }
    }
    // Contact buttons; only the contacts that are set get a button.
    ButtonGroup {
        // Each button appears only when its contact field is non-null.
        view.phone?.let { OutlinedButton(onClick = { services.dial(it) }, content = myCallLabel) }
        // The telegram value is put into a t.me link, and the vk value is appended after "id" in a
        // vk.com link.
        view.telegram?.let { OutlinedButton(onClick = { services.openUrl("https://t.me/$it") }, content = myTelegramLabel) }
        view.vk?.let { OutlinedButton(onClick = { services.openUrl("https://vk.com/id$it") }, content = myVkLabel) }
    }

    if (dto.state == RequestState.CHOSEN) {
        // etaS is read through a nullable chain and passed to Geo.formatEta even when it is null.
        Text("${Strings.get("my.track")} · ${Geo.formatEta(dto.chosen?.etaS)}", color = Muted)
        // Only raises the flag; the dialog below does the unchoose.
        OutlinedButton({ showConfirm.value = true }, content = myUnchooseLabel)
        if (showConfirm.value) {
            ConfirmDialog(
                Strings.get("my.unchoose.confirm"),
                Strings.get("my.unchoose"),
                Strings.get("common.back"),
                { showConfirm.value = false }
            ) {
                // The request and the active one are replaced only after unchoose returns; if it
                // throws, the error is shown.
                runAction(scope, error) {
                    unchooseRequest(repo, requestId, showConfirm, r)
                }
            }
        }
    }
}

// Meeting code, drawn large with wide letter spacing.
@Composable
private fun ColumnScope.MeetCodeContent(dto: RequestDto) {
    // Safe only because the caller shows this section only when meetCode is non-null.
    val code = dto.meetCode!!
    Text(code, fontSize = 36.sp, fontWeight = FontWeight.Bold, letterSpacing = 8.sp)
    Text(Strings.get("my.meetCodeHint"), color = Muted)
}

// Lists the still pending responses to a request, one card each.
@Composable
private fun ColumnScope.ResponsesContent(
    dto: RequestDto,
    scope: CoroutineScope,
    repo: Repo,
    requestId: Long,
    r: MutableState<RequestDto?>,
    error: MutableState<String?>,
) {
    // Responses in any other status are not shown at all.
    val pending = dto.responses.filter { it.status == ResponseStatus.PENDING }
    if (pending.isEmpty()) {
        // After pros have been called, a different empty-list text is used.
        Text(Strings[if (dto.prosCalled) "my.noResponses.final" else "my.noResponses"], color = Muted)
    }
    for (response in pending) {
        OutlinedCard(Modifier.fillMaxWidth()) {
            ResponseCard(response, scope, repo, requestId, r, error)
        }
    }
}

@Composable
private fun ColumnScope.ResponseCard(
    dto: ResponseDto,
    scope: CoroutineScope,
    repo: Repo,
    requestId: Long,
    r: MutableState<RequestDto?>,
    error: MutableState<String?>,
) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Avatar(dto.helper.avatarUrl, dto.helper.displayName)
            Column(Modifier.weight(1f)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(dto.helper.displayName, fontWeight = FontWeight.SemiBold)
                    if (dto.helper.isPro) Chip(Strings["pro.badge"], Success)
                }
                // The rating is shown with one decimal, or a dash when the helper has none.
                Text(
                    "★ ${dto.helper.rating?.fixed(1) ?: "—"} · " +
                        Strings.format("my.helpedCount", dto.helper.helpedCount),
                    color = Muted,
                )
            }
        }
        dto.helper.vehicle?.let { VehicleLine(it) }
        // Road distance and ETA come from the response itself, not from the request.
        Text(distanceEta(dto.roadDistanceM, dto.etaS), color = Muted)
        dto.comment?.let { Text("«$it»") }
        // The launched call runs outside composition. A failure writes the exception's message to
        // error; a success replaces the request and the active one.
        Button(
            onClick = { runAction(scope, error) { chooseResponse(repo, requestId, dto, r) } },
            content = myChooseLabel,
        )
    }
}

@Composable
private fun ColumnScope.ProsContent(dto: RequestDto, services: PlatformServices) {
    // The caller shows this only for an open request whose pros were called and whose list is not
    // empty.
    Text(Strings.get("my.prosHint"), color = Muted)
    dto.pros.forEach { pro ->
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                Text(pro.name, fontWeight = FontWeight.SemiBold)
                // The in-app label is added only for connected pros, and null parts are dropped
                // before joining.
                Text(listOf(pro.kind, Geo.formatDistance(pro.distanceM),
                    if (pro.connected) Strings.get("pro.inApp") else null).filterNotNull().joinToString(" · "),
                    color = Muted)
            }
            // The button's label is the phone number it dials.
            OutlinedButton({ services.dial(pro.phone) }) { Text(pro.phone) }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ColumnScope.NextContent(services: PlatformServices, controller: NavHostController) {
    ButtonGroup {
        // 112 is the emergency number; it is dialled directly through the platform services.
        OutlinedButton({ services.dial("112") }, content = myCall112Label)
        OutlinedButton({ controller.navigate("checklists") }, content = myChecklistsLabel)
    }
}

// The request's assistant: the last replies of its dialog and a question field.
@Composable
private fun ColumnScope.AssistantContent(
    dialog: MutableState<List<AiMessage>>,
    scope: CoroutineScope,
    repo: Repo,
    id: Long,
    input: MutableState<String>,
    r: MutableState<RequestDto?>,
    error: MutableState<String?>,
) {
    // Only the last 8 messages; the user's own are prefixed and tinted.
    dialog.value.takeLast(8).forEach { m ->
        Text(
            (if (m.role == "user") "Вы: " else "") + m.content,
            color = if (m.role == "user") MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.onSurface,
        )
    }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The text lives in the caller's remembered state, so it survives recomposition.
        OutlinedTextField(
            value = input.value, onValueChange = { input.value = it }, modifier = Modifier.weight(1f),
            placeholder = assistantPlaceholderLabel,
        )
        // Sends the question as it is at the moment of the click; the button is enabled only
        // when the input holds non-blank text.
        Button(onClick = {
            runAction(scope, error) { askQuestion(repo, id, input, r, dialog) }
        }, enabled = input.value.isNotBlank(), content = arrowLabel)
    }
}

// Cancel with a reason: one chip per reason, then a confirmation.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ColumnScope.CancelContent(
    scope: CoroutineScope,
    repo: Repo,
    id: Long,
    choice: MutableState<String>,
    confirm: MutableState<Boolean>,
    r: MutableState<RequestDto?>,
    error: MutableState<String?>,
) {
    // Exactly one chip is selected at a time, since selection is a single shared key.
    ButtonGroup {
        for (key in listOf("self", "outside", "changed", "other")) {
            FilterChip(
                selected = choice.value == key,
                onClick = { choice.value = key },
                label = { Text(Strings.get("my.cancel.$key")) },
            )
        }
    }
    // Only opens the confirmation; the cancel is sent with the reason chosen at confirm time.
    OutlinedButton(onClick = { confirm.value = true }, content = myCancelLabel)
    if (confirm.value) ConfirmDialog(
        Strings.get("my.cancel.confirm"), Strings.get("my.cancel"),
        Strings.get("common.back"), { confirm.value = false },
    ) { runAction(scope, error) { cancelRequest(repo, id, choice, r) } }
}

/** Text for how the request ended, or null when there is nothing to show. */
fun outcomeText(r: RequestDto): String? = when (r.outcome) {
    Outcome.HELPED -> Strings.get("my.complete.helped")
    // The cancel reason is used as a key suffix, so "outside" gives "my.cancel.outside", the same
    // label as its chip; with no reason, nothing is shown.
    Outcome.CANCELLED -> r.cancelReason?.let { Strings.get("my.cancel.$it") }
    else -> null
}
