package su.selromex.elrovik.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import su.selromex.elrovik.model.AiMessage
import su.selromex.elrovik.model.Outcome
import su.selromex.elrovik.model.RequestDto
import su.selromex.elrovik.ui.components.ButtonGroup
import su.selromex.elrovik.ui.components.ConfirmDialog
import su.selromex.elrovik.ui.components.Section
import su.selromex.elrovik.ui.strings.Strings

/** "Мой вызов": the citizen's own request. */
@Composable
fun MyRequestScreen(nav: NavHostController, assistantId: Long) {
    val repo = rememberRepo()
    val services = rememberServices()
    val scope = rememberCoroutineScope()

    var r by remember { mutableStateOf<RequestDto?>(null) }
    var photoBase64 by remember { mutableStateOf<String?>(null) }
    var messages by remember { mutableStateOf(listOf<AiMessage>()) }
    var draft by remember { mutableStateOf("") }
    var cancelReason by remember { mutableStateOf("self") }
    var showCancelDialog by remember { mutableStateOf(false) }
    var mapVisible by remember { mutableStateOf(false) }
    var toast by remember { mutableStateOf("") }

    // Launches the block in the screen scope; a failure is shown in the toast.
    fun run(block: suspend () -> Unit): Job = scope.launch {
        try {
            block()
        } catch (e: Exception) {
            // Only failures set the toast, and it stays up once set; without a message the
            // exception's own text is used.
            toast = e.message ?: e.toString()
        }
    }

    // Replaces the whole list so that the screen recomposes.
    suspend fun loadMessages() { messages = repo.listMessages(assistantId) }

    LaunchedEffect(Unit) {
        // Loads the request first, then the photo, then the messages; the screen shows the loading
        // text until r is set.
        r = repo.getRequest(assistantId)
        // Builds a data URI from the stored photo, defaulting the type to image/jpeg. For example,
        // mime "image/png" and data "AAA" give "data:image/png;base64,AAA".
        repo.getRequestPhoto(assistantId)?.let { dto ->
            photoBase64 = "data:" + (dto.mime ?: "image/jpeg") + ";base64," + dto.data_
        }
        loadMessages()
    }

    // Refreshes when the coordinates change; skipped once the request is complete.
    LaunchedEffect(assistantId, r?.opt_lat, r?.opt_lon) {
        val cur = r
        if (cur != null && cur.status != "complete") {
            // A refreshed request with new coordinates changes the keys and starts this effect
            // again; a complete status stops the cycle.
            repo.refreshFuture(assistantId).onSuccess { fresh -> r = fresh }
        }
    }

    // A local copy so the checks below can use req as non-null.
    val req = r
    if (req == null) { Loading(Strings.get("common.loading")); return }

    ScreenScroll {
        if (toast.isNotEmpty()) Alert(toast, AlertLevel.DANGER)

        // Exactly one of three views is composed: complete, active, or the plan and chat view.
        // Each earlier branch returns from ScreenScroll so later blocks are skipped.
        if (req.status == "complete") {
            // Known categories use their label; any other value shows as a score out of ten, for
            // example "7" gives "7/10".
            Alert(Strings.get("my.complete.title") + if (req.score_cat != null) " " + (CAT_LABEL[req.score_cat] ?: "${req.score_cat}/10") else "", AlertLevel.SUCCESS)
            outcomeText(req)?.let { Text(it) }
            if (req.score_cat != null) Text(Strings.get("my.complete.scored"))
            if (!req.export_contact.isNullOrBlank()) {
                FilledTonalButton(onClick = { run(exportRequestTask(repo, assistantId, services, req)) }) { Text(Strings.get("my.export.digiap")) }
                Text(req.export_contact, style = MaterialTheme.typography.labelSmall)
            }
            if (!req.export_cases_text.isNullOrBlank()) {
                Text(Strings.get("my.exported"))
                Text(req.export_cases_text)
                OutlinedButton(onClick = { services.copyText(req.export_cases_text) }) { Text(Strings.get("my.export.copy")) }
                Text(Strings.get("my.export.hint"), style = MaterialTheme.typography.labelSmall)
            }
            photoBase64?.let { Text(Strings.get("my.photo"), style = MaterialTheme.typography.titleMedium); AssistantContextImageViewer(it, req.car_brand) }
            // Navigating to the feed also removes the map and everything above it from the back
            // stack.
            FilledTonalButton(onClick = { nav.navigate("feed") { popUpTo("map"){inclusive=true} } }) { Text(Strings.get("my.back.feed")) }
            return@ScreenScroll
        }

        if (req.status == "active") {
            Alert(Strings.get("my.active.title"), AlertLevel.ACCENT)
            Text(Strings.get("my.active.hint"))
            Card { Text(Strings.get("my.active.reason") + " " + (CALL_REASON_LABELS[req.call_reason] ?: (req.call_reason ?: Strings.get("common.notSpecified")))) }
            if (!req.car_brand.isNullOrBlank()) {
                Card { Text(((req.car_brand ?: "") + " " + (req.car_model ?: "")).trim()) }
            }
            Text(Strings.get("my.cancel.prompt"), style = MaterialTheme.typography.labelSmall)
            ButtonGroup {
                // These keys also form the string keys "my.cancel.<key>", which outcomeText reuses
                // to show the reason after a cancel.
                for (key in listOf("self", "outside", "changed", "other")) {
                    FilterChip(
                        selected = cancelReason == key,
                        onClick = { cancelReason = key },
                        label = { Text(Strings.get("my.cancel.$key")) },
                    )
                }
            }
            OutlinedButton(onClick = { showCancelDialog = true }) { Text(Strings.get("my.cancel")) }
            // This dialog and the one in the plan view share showCancelDialog, which is safe
            // because only one branch is composed at a time.
            if (showCancelDialog) ConfirmDialog(
                message = Strings.get("my.cancel.confirm"), okLabel = Strings.get("my.cancel"),
                cancelLabel = Strings.get("common.back"), onDismiss = { showCancelDialog = false },
                onOk = { run(cancelRequestTask(repo, assistantId, cancelReason) { d -> r = d }) },
            )
            return@ScreenScroll
        }

        // plan + AI-chat.
        Alert(Strings.get("my.plan.title"), AlertLevel.ACCENT)
        if (!req.car_brand.isNullOrBlank()) Text(Strings.get("common.car") + " " + ((req.car_brand ?: "") + " " + (req.car_model ?: "")).trim())
        if (!req.score_cat.isNullOrBlank()) Card { Text(Strings.get("my.score") + " " + (CAT_LABEL[req.score_cat] ?: "${req.score_cat}/10")) }
        if (!req.ai_summary.isNullOrBlank()) Text(Strings.get("my.aisummary") + " " + req.ai_summary)
        Text(Strings.get("my.ai.note"), style = MaterialTheme.typography.labelSmall)

        req.moderateReasons?.takeIf { it.isNotEmpty() }?.let { mr ->
            Alert(
                Strings.get("moderate.title").uppercase() + ": " +
                    Strings.get("moderate.hintAi") + " " +
                    mr.map { (ModerateCats.TEXT[it] ?: "").lowercase() }.joinToString(", ") +
                    ". " + (Strings.get("moderate.hintState")[req.moderateState] ?: ""),
                AlertLevel.DANGER,
            )
        }

        Section(Strings.get("my.messages")) {
            // Only the last 8 messages; the user's own are prefixed and tinted.
            messages.takeLast(8).forEach { m ->
                Text(
                    (if (m.role == "user") "Вы: " else "") + m.content,
                    color = if (m.role == "user") MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.onSurface,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(
                    value = draft, onValueChange = { draft = it }, modifier = Modifier.weight(1f),
                    placeholder = { Text(Strings.get("my.msg.placeholder")) },
                )
                // Sends the draft as it is at the moment of the click; the button is enabled only
                // when the draft holds non-blank text.
                Button(onClick = {
                    run(sendMessageTask(repo, assistantId, draft, { draft = "" }, { m -> messages = m }))
                }, enabled = draft.isNotBlank()) { Text(Strings.get("my.send")) }
            }
        }
        OutlinedButton(onClick = {
            run(loadMessagesTask(repo, assistantId) { m -> messages = m })
        }) { Text(Strings.get("my.refresh")) }

        Text(Strings.get("my.release.title"), style = MaterialTheme.typography.titleMedium)
        Text(Strings.get("my.release.vulnIntro"))
        Text(Strings.get("my.release.vulnNote"), style = MaterialTheme.typography.labelSmall)
        // Passes release_by from the request as currently loaded; the result replaces r.
        Button(onClick = {
            run(releaseVulnTask(repo, assistantId, req.release_by) { d -> r = d })
        }) { Text(Strings.get("my.release.vulnCta")) }
        Text(Strings.get("my.release.idleIntro"), style = MaterialTheme.typography.labelSmall)
        OutlinedButton(onClick = {
            run(releaseIdleTask(repo, assistantId, req.release_by) { d -> r = d })
        }) { Text(Strings.get("my.release.idleCta")) }

        photoBase64?.let { Text(Strings.get("my.photo"), style = MaterialTheme.typography.titleMedium); AssistantContextImageViewer(it, req.car_brand) }

        Text(Strings.get("my.status"), style = MaterialTheme.typography.titleMedium)
        Text(req.citizen_status_text)
        OutlinedButton(onClick = { run(loadTask { d -> r = d }) }) { Text(Strings.get("my.status.reload")) }

        Section(Strings.get("my.cancel")) {
            ButtonGroup {
                for (key in listOf("self", "outside", "changed", "other")) {
                    FilterChip(
                        selected = cancelReason == key,
                        onClick = { cancelReason = key },
                        label = { Text(Strings.get("my.cancel.$key")) },
                    )
                }
            }
            OutlinedButton(onClick = { showCancelDialog = true }) { Text(Strings.get("my.cancel")) }
            if (showCancelDialog) ConfirmDialog(
                message = Strings.get("my.cancel.confirm"), okLabel = Strings.get("my.cancel"),
                cancelLabel = Strings.get("common.back"), onDismiss = { showCancelDialog = false },
                onOk = { run(cancelRequestTask(repo, assistantId, cancelReason) { d -> r = d }) },
            )
        }

        OutlinedButton(onClick = { nav.navigate("map") { popUpTo("map"){inclusive=true} } }) { Text(Strings.get("my.back.map")) }
    }
}

/** Text for how the request ended, or null when there is nothing to show. */
fun outcomeText(r: RequestDto): String? = when (r.outcome) {
    Outcome.HELPED -> Strings.get("my.complete.helped")
    // A cancelled request with no stored reason gives null, so no outcome text is shown.
    Outcome.CANCELLED -> r.cancelReason?.let { Strings.get("my.cancel.$it") }
    else -> null
}
