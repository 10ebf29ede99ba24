package su.selromex.elrovik.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.delay
import kotlinx.datetime.Clock
import su.selromex.elrovik.di.AppDependencies
import su.selromex.elrovik.model.AiMessage
import su.selromex.elrovik.model.LatLon
import su.selromex.elrovik.model.MapPoi
import su.selromex.elrovik.model.MapPoint
import su.selromex.elrovik.model.RequestDto
import su.selromex.elrovik.model.RequestState
import su.selromex.elrovik.model.ResponseStatus
import su.selromex.elrovik.ui.components.Chip
import su.selromex.elrovik.ui.components.CompleteButtons
import su.selromex.elrovik.ui.components.Loading
import su.selromex.elrovik.ui.components.ReviewSection
import su.selromex.elrovik.ui.components.Section
import su.selromex.elrovik.ui.components.SecondaryButton
import su.selromex.elrovik.ui.components.StateBadge
import su.selromex.elrovik.ui.components.StepsSection
import su.selromex.elrovik.ui.components.fmtReward
import su.selromex.elrovik.ui.components.MapView
import su.selromex.elrovik.ui.strings.Strings
import su.selromex.elrovik.ui.theme.Muted
import su.selromex.elrovik.ui.theme.Warning

@Composable
fun MyRequestScreen(nav: NavHostController, id: Long) {
    val repo = AppDependencies.repo
    val platform = AppDependencies.platform
    val scope = rememberCoroutineScope()
    val knowledge by repo.knowledge.collectAsState()
    val active by repo.active.collectAsState()
    val r = remember { mutableStateOf<RequestDto?>(null) }
    val dialog = remember { mutableStateOf<List<AiMessage>>(emptyList()) }
    val track = remember { mutableStateOf<List<LatLon>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val input = remember { mutableStateOf("") }
    val choice = remember { mutableStateOf("self") }
    val confirm = remember { mutableStateOf(false) }
    val proConfirm = remember { mutableStateOf(false) }
    val now = remember { mutableStateOf(Clock.System.now()) }

    // Обновляем текущее время раз в 15 секунд, чтобы таймер на экране шёл.
    LaunchedEffect(id) {
        // The loop is cancelled when id changes or the screen leaves composition. The first update
        // comes 15 seconds after entry.
        while (true) { delay(15_000); now.value = Clock.System.now() }
    }
    // Keyed on id, so the request, dialog and track reload when the screen is reused for another
    // request.
    LaunchedEffect(id) { runAction(scope, error) { loadRequest(repo, id, r, dialog, track) } }
    // Перезагружаем запрос, когда у активного запроса меняются id, состояние, волна или число откликов.
    LaunchedEffect(active?.id, active?.state, active?.wave, active?.responses?.size) {
        // Copied to a local because a delegated property can't be smart-cast after the null check.
        val act = active
        // Changes to another active request are ignored; only this id triggers a reload.
        if (act != null && act.id == id) runAction(scope, error) { loadRequest(repo, id, r, dialog, track) }
    }

    // Every remember and LaunchedEffect sits above this early return, so their state survives the
    // loading phase. Until the request arrives, only Loading is drawn.
    val dto = r.value ?: run { Loading(); return }

    // Черновик не показываем, переводим в мастер создания.
    if (dto.state == RequestState.DRAFT) {
        // Keyed on Unit, so navigation fires once and not on every recomposition. popUpTo("map")
        // clears the back stack above the map, so Back from the wizard skips this screen.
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
            // weight(1f) lets a long title wrap while the badge keeps its own width.
            Text(
                dto.aiCard.title ?: Strings["my.title"],
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.headlineSmall,
            )
            StateBadge(dto)
        }
        if (dto.unverified) Chip(Strings["my.unverified"], Warning)
        // The newest track point drives the helper marker. An empty track gives null and no
        // marker.
        val helper = track.value.lastOrNull()
        // Точки сервисов на карте — только после вызова профи.
        val pois = if (dto.prosCalled) {
            dto.pros.mapNotNull {
                val pLat = it.lat
                // Pros without a latitude are left off the map. A non-null lat requires lon to be
                // non-null too, otherwise `!!` throws.
                if (pLat != null) MapPoi(pLat, it.lon!!, "pro", it.name, it.connected)
                else null
            }
        } else emptyList()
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
            pin = dto.point,
            pois = pois,
        )
        // Таймер жизни открытого запроса.
        if (dto.state == RequestState.OPEN) {
            LifetimeSection(
                dto,
                now.value,
                { onOpenConfirm(repo, id, r, scope, error) },
                { onOpenDecline(repo, id, r, scope, error) },
            )
        }
        dto.contact?.let { c ->
            Section(Strings["my.contact"]) {
                onContactSection(dto, scope, repo, id, c, platform, proConfirm, r, error)
            }
            // Nested in the contact block, so the meet code never shows without a contact.
            if (dto.state == RequestState.CHOSEN && dto.meetCode != null) {
                Section(Strings["my.meetCode"]) {
                    onMeetCodeSection(dto)
                }
            }
        }
        RequestTalk(dto)
        if (dto.state == RequestState.OPEN) {
            Section(Strings["my.responses"]) {
                onResponsesSection(dto, scope, repo, id, r, error)
            }
            if (dto.prosCalled && dto.pros.isNotEmpty()) {
                Section(Strings["my.pros"]) {
                    onProsSection(dto, platform)
                }
            }
            // Блок «дальше» — когда профи вызваны и ожидающих откликов нет.
            if (dto.prosCalled && dto.responses.none { it.status == ResponseStatus.PENDING }) {
                Section(Strings["my.next"]) {
                    onNextSection(platform, nav)
                }
            }
        }
        if (!dto.state.isClosed) {
            StepsSection(Strings["create.actionsNow"], dto.aiCard.actionsNow)
            Section(Strings["my.assistant"]) {
                onAssistantSection(dialog, scope, repo, id, input, r, error)
            }
            if (dto.state == RequestState.OPEN)
                SecondaryButton(Strings["my.solvedRemotely"], onClick = {
                    onSolvedRemotely(repo, id, r, scope, error)
                })
            // This condition and the next are complementary, so exactly one of the buttons or the
            // waiting text appears.
            if (dto.state == RequestState.CONFIRMED && !dto.completedByMe)
                CompleteButtons { outcome -> onComplete(repo, id, r, scope, error, outcome) }
            if (dto.state == RequestState.CONFIRMED && dto.completedByMe)
                Text(Strings["my.waitOther"], color = Muted)
            if (dto.state == RequestState.OPEN || dto.state == RequestState.CHOSEN) {
                Section(Strings["my.cancel"]) {
                    onCancelSection(scope, repo, id, choice, confirm, r, error)
                }
            }
            SecondaryButton(Strings["my.share"], onClick = {
                onShareAction(repo, id, platform, dto, scope, error)
            })
        } else {
            Text(
                listOfNotNull(fmtReward(dto.rewardRub), outcomeText(dto)).joinToString(" · "),
                color = Muted,
            )
            // A review is offered only when someone was chosen and this user hasn't reviewed yet.
            if (dto.chosen != null && !dto.myReviewGiven)
                ReviewSection { rating, fb -> onReviewSection(repo, id, r, scope, error, rating, fb) }
            SecondaryButton(Strings["map.title"]) { nav.navigate("map") }
        }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
