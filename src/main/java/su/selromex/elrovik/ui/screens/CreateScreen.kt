/*
 * Renders the two-stage screen for raising a help request. While no draft is held, it collects a
 * description, a vehicle and a point. Once a draft exists, it shows that draft's AI card with
 * manual failure choice, answers, reward, photos, publish and cancel. Data comes from repository
 * flows collected as Compose state plus local remembered values, and the draft lives in
 * draftState, which is handed to the suspend helpers. Each network action runs through launchBusy,
 * sharing one busy flag and one error line, and the map picker's result comes back through
 * repo.picked tagged "request".
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import su.selromex.elrovik.di.AppDependencies
import su.selromex.elrovik.model.AiLevel
import su.selromex.elrovik.model.Confidence
import su.selromex.elrovik.model.LatLon
import su.selromex.elrovik.model.Moderation
import su.selromex.elrovik.model.PhotoDto
import su.selromex.elrovik.model.RequestState
import su.selromex.elrovik.ui.components.ButtonGroup
import su.selromex.elrovik.ui.components.Chip
import su.selromex.elrovik.ui.components.ColorDot
import su.selromex.elrovik.ui.components.FailurePicker
import su.selromex.elrovik.ui.components.MapView
import su.selromex.elrovik.ui.components.PrimaryButton
import su.selromex.elrovik.ui.components.Section
import su.selromex.elrovik.ui.components.SecondaryButton
import su.selromex.elrovik.ui.components.StepsSection
import su.selromex.elrovik.ui.components.UrgencyChip
import su.selromex.elrovik.ui.strings.Strings
import su.selromex.elrovik.ui.theme.muted
import su.selromex.elrovik.ui.theme.warning

/**
 * The map picker lives on another route, so the location travels out as a query string and comes
 * back through repo.picked rather than as a return value.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CreateScreen(nav: NavHostController, fromChat: Boolean = false) {
    val repo = AppDependencies.repo
    val platform = AppDependencies.platform
    val scope = rememberCoroutineScope()
    // These four flows drive recomposition, and any change to them recomposes the whole screen.
    val me by repo.me.collectAsState()
    val knowledge by repo.knowledge.collectAsState()
    val active by repo.active.collectAsState()
    val picked by repo.picked.collectAsState()

    // черновик
    val draftState = remember {
        // Seeded once on first composition, and only when the active request is still a DRAFT.
        // Because remember has no key, later changes to active do not replace it; only code that
        // writes to draftState does.
        mutableStateOf(active?.takeIf { it.state == RequestState.DRAFT })
    }
    val draft by draftState
    // Starts from the draft's own point, so the locate effect below only fires when there is no
    // draft or the draft has no point.
    var point by remember { mutableStateOf<LatLon?>(draft?.point) }
    // Bumped each time code sets point, so the value passed to MapView as recenterKey changes even
    // when the same coordinates are set again.
    var pointKey by remember { mutableIntStateOf(0) }
    // Saveable, so what was typed and chosen survives a trip to the map picker.
    var description by rememberSaveable { mutableStateOf("") }
    // Defaults to the current vehicle's id as read on first composition, which is null if me has
    // not loaded yet.
    var vehicleId by rememberSaveable { mutableStateOf(me?.vehicle?.id) }
    LaunchedEffect(fromChat) {
        if (fromChat) runCatching {
            val messages = repo.api.chat()
            // Keeps only user-role messages, one per line. For example, user messages "engine" and
            // "no start" with an assistant reply between them give "engine\nno start". Any failure
            // of the chat call is swallowed and leaves the description empty.
            description = messages.filter { it.role == "user" }.joinToString("\n") { it.content }
        }
    }
    // A single busy flag is shared by every action on the screen, so one running call disables all
    // buttons that check it.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var listening by remember { mutableStateOf(false) }
    var stopListening by remember { mutableStateOf<(() -> Unit)?>(null) }
    // Reward and answer are held as MutableState objects, not just delegates, so the helpers can
    // read and reset them.
    val rewardState = rememberSaveable { mutableStateOf("") }
    var reward by rewardState
    val rewardNoteState = remember { mutableStateOf<String?>(null) }
    val rewardNote by rewardNoteState
    val answerState = rememberSaveable { mutableStateOf("") }
    var answer by answerState
    // Plain remember, so the photo list is kept only while this composition lives.
    val photosState = remember { mutableStateOf<List<PhotoDto>>(emptyList()) }
    val photos by photosState

    // Nothing below renders until the knowledge base is loaded. The chat-prefill effect above is
    // declared earlier, so it still runs in that case.
    val kb = knowledge ?: return

    // определяем точку, если ещё не задана
    LaunchedEffect(Unit) {
        if (point == null) {
            // If locate yields null, DEFAULT_CENTER is used, so point is never left null after
            // this effect.
            val loc = repo.locate()
            point = loc ?: DEFAULT_CENTER
            pointKey++
        }
    }
    // результат выбора на карте — обрабатываем только свой ("request")
    LaunchedEffect(picked) {
        val (target, value) = picked ?: return@LaunchedEffect
        // Results tagged for other screens are left untouched in repo.picked for their owners to
        // consume.
        if (target != "request") return@LaunchedEffect
        repo.consumePicked()
        point = value
        pointKey++
        draft?.let { d -> launchBusy(scope, { busy = it }, { error = it }) {
            moveDraftPoint(repo, d, value, draftState)
            repo.refreshActive()
        } }
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Without a vehicle the screen shows only the prompt and a link to the vehicles route;
        // return@Column skips everything else, including the error line.
        if (me?.vehicle == null) {
            Text(Strings["create.vehicleRequired"])
            PrimaryButton(Strings["vehicles.title"], onClick = { nav.navigate("vehicles") })
            return@Column
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { nav.popBackStack() }) { Icon(Icons.Filled.ArrowBack, null) }
            Text(Strings["map.sos"], style = MaterialTheme.typography.titleLarge)
        }

        // A snapshot of the draft for this composition: null selects stage A (description),
        // non-null selects stage B (AI card).
        val current = draft
        // точка — мини-карта и выбор на карте
        Section(Strings["create.point"]) {
            Box(Modifier.fillMaxWidth().height(160.dp), contentAlignment = Alignment.TopStart) {
                point?.let { pt ->
                    MapView(
                        Modifier.matchParentSize(),
                        center = pt,
                        zoom = 14.0,
                        location = pt,
                        marker = pt,
                        recenterKey = pointKey,
                    )
                }
            }
            Text(Strings["create.point.hint"], style = MaterialTheme.typography.bodySmall, color = muted)
            // With point at lat 55.75, lon 37.61, this navigates to
            // "pick/request?lat=55.75&lon=37.61"; with no point it navigates to plain
            // "pick/request".
            OutlinedButton(
                onClick = {
                    val query = point?.let { p -> "?lat=${p.lat}&lon=${p.lon}" } ?: ""
                    nav.navigate("pick/request$query")
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(Strings["create.point.change"]) }
        }

        if (current == null) {
            // ── А: описание ──
            Text(Strings["create.title"], style = MaterialTheme.typography.headlineSmall)
            OutlinedTextField(
                value = description,
                onValueChange = { description = it },
                modifier = Modifier.fillMaxWidth(),
                minLines = 4,
                placeholder = { Text(Strings["create.placeholder"]) },
            )
            if (fromChat) {
                Text(Strings["chat.fromChat"], style = MaterialTheme.typography.bodySmall, color = muted)
            }
            // The vehicle choice appears only when the user has more than one vehicle; otherwise
            // vehicleId keeps its default.
            me?.vehicles?.takeIf { it.size > 1 }?.let { vehicles ->
                Text(Strings["create.vehicle"], color = muted)
                ButtonGroup {
                    vehicles.forEach { vh ->
                        FilterChip(
                            selected = vehicleId == vh.id,
                            onClick = { vehicleId = vh.id },
                            label = { Text("${vh.make} ${vh.model}") },
                            leadingIcon = { ColorDot(vh.color) },
                        )
                    }
                }
            }
            // Recognized text replaces the whole description rather than being appended, and the
            // second callback argument is ignored.
            if (platform.speechAvailable) {
                SecondaryButton(
                    if (listening) "● …" else "🎤 ${Strings["create.voice"]}",
                    onClick = {
                        if (listening) {
                            stopListening?.invoke(); listening = false
                        } else {
                            listening = true
                            // The returned callback is kept to stop listening on the next tap.
                            // onEnd only clears the flag.
                            stopListening = platform.listen(
                                onResult = { text, _ -> description = text },
                                onEnd = { listening = false },
                            )
                        }
                    },
                )
            }
            PrimaryButton(
                if (busy) Strings["create.analyzing"] else Strings["create.analyze"],
                enabled = !busy && description.trim().length >= 3 && point != null,
                onClick = { launchBusy(scope, { busy = it }, { error = it }) {
                    // Creates the draft and fetches the reward hint (подсказка по вознаграждению).
                    fetchRewardHint(repo, point, fromChat, description, vehicleId, draftState, rewardNoteState)
                    repo.refreshActive()
                    // Reached only if the draft step and refresh did not throw, because launchBusy
                    // stops the block at the first exception. A failed chat reset is ignored.
                    if (fromChat) runCatching { repo.api.chatReset() }
                } },
            )
        } else {
            // ── Б: ИИ-анализ ──
            val card = current.aiCard
            Text(card.title ?: Strings["create.title"], style = MaterialTheme.typography.headlineSmall)
            Text("«${current.description}»", color = muted)
            if (card.moderation == Moderation.OFFTOPIC) {
                Text(Strings["create.offtopic"], color = MaterialTheme.colorScheme.error)
            }
            // ручной выбор категории/симптома
            Section(Strings["create.manualType"]) {
                // Any AI level from MANUAL upward shows the unavailable notice above the manual
                // picker.
                if (card.aiLevel >= AiLevel.MANUAL) {
                    Text(Strings["create.aiUnavailable"], color = MaterialTheme.colorScheme.error)
                }
                // An extra "other" code is offered beyond the knowledge base entries. Clearing the
                // selection (null) sends nothing.
                FailurePicker(
                    knowledge = kb,
                    value = card.failureCode,
                    category = current.vehicle.type.db,
                    extra = listOf("other" to "Другое"),
                    onChange = { code ->
                        if (code != null) launchBusy(scope, { busy = it }, { error = it }) {
                            submitManualCard(repo, current, code, draftState)
                            repo.refreshActive()
                        }
                    },
                )
                ButtonGroup {
                    UrgencyChip(card.urgency)
                    if (card.confidence == Confidence.LOW) {
                        Chip(Strings["create.confidence.low"], warning)
                    }
                }
                if (card.equipmentNeeded.isNotEmpty()) {
                    // Equipment codes are shown through kb.equipmentTitle, joined with the default
                    // ", " separator.
                    Text(Strings["create.equipmentNeeded"] + ": " +
                        card.equipmentNeeded.joinToString { kb.equipmentTitle(it) })
                }
                if (card.equipmentAlt.isNotEmpty()) {
                    Text(Strings["create.equipmentAlt"] + ": " +
                        card.equipmentAlt.joinToString { kb.equipmentTitle(it) },
                        color = muted)
                }
            }
            StepsSection(Strings["create.actionsNow"], card.actionsNow)
            if (card.questions.isNotEmpty()) {
                Section(Strings["create.questions"]) {
                    card.questions.forEach { q -> Text("• $q") }
                    // One shared answer field serves all listed questions, and the first question
                    // is used as the placeholder.
                    OutlinedTextField(
                        value = answer, onValueChange = { answer = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text(card.questions.first()) },
                    )
                    SecondaryButton(Strings["create.answer"],
                        enabled = answer.isNotBlank() && !busy,
                        onClick = { launchBusy(scope, { busy = it }, { error = it }) {
                            submitAnswer(repo, current, answerState, draftState)
                        } })
                }
            }
            // вознаграждение
            Section(Strings["create.reward"]) {
                // Any non-digit is dropped as typed, so "1 500 р" becomes "1500". An empty field
                // shows the free-reward placeholder.
                OutlinedTextField(
                    value = reward,
                    onValueChange = { v -> reward = v.filter { it.isDigit() } },
                    placeholder = { Text(Strings["create.rewardFree"]) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                rewardNote?.let { Text(it, color = muted) }
            }
            // фото
            Section(Strings["create.photo"]) {
                SecondaryButton("📷 ${Strings["create.photo"]}", onClick = {
                    platform.pickPhoto { bytes ->
                        if (bytes != null) launchBusy(scope, { busy = it }, { error = it }) {
                            uploadRequestPhoto(repo, current, bytes, photosState)
                        }
                    }
                })
                if (photos.isNotEmpty()) {
                    // Only the count of photos is shown, not previews.
                    Text("${photos.size} фото", color = muted)
                }
            }
            PrimaryButton(Strings["create.publish"], enabled = !busy,
                onClick = { launchBusy(scope, { busy = it }, { error = it }) {
                    // Publishes with the reward, then opens the request. On failure the screen
                    // stays and shows the error.
                    publishDraft(repo, current, nav, rewardState)
                } })
            SecondaryButton(Strings["common.cancel"],
                onClick = { launchBusy(scope, { busy = it }, { error = it }) {
                    cancelDraft(repo, current, nav)
                    // Runs only after cancelDraft returns normally. The inclusive popUpTo on "map"
                    // removes the existing map entry and everything above it before the new map
                    // entry is pushed.
                    nav.navigate("map") { popUpTo("map") { inclusive = true } }
                } })
        }
        // Shared by all actions; each new launchBusy call clears it before running.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/**
 * Sets busy and clears the error, then runs the block, catching any throwable and showing its
 * message; a throwable with a null message leaves the error cleared. Busy is reset afterwards
 * whether the block failed or not. Nothing here prevents overlapping calls; only the callers'
 * enabled checks on busy do that.
 */
private fun launchBusy(scope: CoroutineScope, setBusy: (Boolean) -> Unit, setError: (String?) -> Unit, block: suspend () -> Unit): Job =
    scope.launch {
        setBusy(true); setError(null)
        runCatching { block() }.onFailure { setError(it.message) }
        setBusy(false)
    }
