/*
 * Shows the message thread for a request, but only when the request allows chat. Messages load
 * from the repository's API when the request id changes. They reload whenever the shared event
 * stream brings a new-message event for this request, and each load replaces the whole list.
 * Sending, reloading and reporting all use one local launcher that clears and then sets a shared
 * error text. A report result replaces the request used to decide whether the chat is still open.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import su.selromex.elrovik.di.AppDependencies
import su.selromex.elrovik.model.RequestDto
import su.selromex.elrovik.model.RequestMessageDto
import su.selromex.elrovik.model.SendMessageDto
import su.selromex.elrovik.model.SseTypes
import su.selromex.elrovik.ui.components.ButtonGroup
import su.selromex.elrovik.ui.components.ConfirmDialog
import su.selromex.elrovik.ui.components.Section
import su.selromex.elrovik.ui.components.TablerIcon
import su.selromex.elrovik.ui.strings.Strings
import su.selromex.elrovik.ui.theme.muted

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun RequestTalk(req: RequestDto) {
    // Returning before any state is remembered means a request without chat adds nothing to the
    // screen and keeps no thread state.
    if (!req.chatAvailable) return
    val repo = AppDependencies.repo
    val platform = AppDependencies.platform
    val scope = rememberCoroutineScope()
    val events = repo.events.collectAsState()
    var messages by remember { mutableStateOf(emptyList<RequestMessageDto>()) }
    var input by remember { mutableStateOf("") }
    var isVoice by remember { mutableStateOf(false) }
    var stopListening by remember { mutableStateOf<(() -> Unit)?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var confirmReport by remember { mutableStateOf(false) }
    // Keyed on req.id, so a report result from one request is dropped when the composable is
    // reused for another. The other remembered values are not keyed and carry over.
    val reported = remember(req.id) { mutableStateOf<RequestDto?>(null) }
    val author = req.isMine
    // The role picks which quick reply set is shown. Splitting on '|' turns "Yes|No" into two
    // chips.
    val quickMessages = Strings.get(if (author) "talk.quick.requester" else "talk.quick.helper")
        .split('|')

    // Launches the block in the screen scope and shows its failure message as the error.
    fun run(block: suspend () -> Unit): Job = scope.launch {
        error = null
        runCatching { block() }.onFailure { error = it.message }
    }

    LaunchedEffect(req.id) {
        run { messages = repo.api.requestMessages(req.id) }
    }

    // This effect restarts with each new event value. Only new-message events for this request
    // trigger a full reload; other events are ignored.
    LaunchedEffect(events.value) {
        val event = events.value
        if (event?.type == SseTypes.MESSAGE_NEW && event.requestId == req.id) {
            run { messages = repo.api.requestMessages(req.id) }
        }
    }

    // The server's response replaces the whole list, so a sent message appears from what the API
    // returns rather than being added locally.
    fun send(text: String, kind: String): Job = run {
        messages = repo.api.sendRequestMessage(req.id, SendMessageDto(text, kind))
        // Input is cleared only after the send succeeds, so a failed message stays editable; a
        // quick reply leaves the typed draft alone.
        if (kind != "quick") {
            input = ""
            isVoice = false
        }
    }

    val chat = reported.value ?: req
    // An unparsable closing time becomes null and counts as no limit. The time is checked at
    // composition, so the chat closes only when something recomposes after that moment.
    val closesAt = chat.chatClosesAt?.let { runCatching { Instant.parse(it) }.getOrNull() }
    val open = closesAt == null || Clock.System.now() < closesAt

    Section(Strings.get("talk.title")) {
        if (messages.isEmpty()) Text(Strings.get("talk.empty"), color = muted)
        // Only the last 30 messages are drawn: with 45 loaded, the first 15 are hidden. A message
        // with null text shows an ellipsis.
        messages.takeLast(30).forEach { message ->
            Box(Modifier.fillMaxWidth(), contentAlignment = if (message.mine) Alignment.CenterEnd else Alignment.CenterStart) {
                Text(
                    message.text ?: "…",
                    modifier = Modifier
                        .background(
                            if (message.mine) MaterialTheme.colorScheme.primaryContainer
                            else MaterialTheme.colorScheme.surfaceVariant,
                            RoundedCornerShape(14.dp)
                        )
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                        .widthIn(max = 280.dp)
                )
            }
        }

        if (!open) {
            Text(Strings.get("talk.closed"), color = muted)
            // Closed chats still show their history, but no quick replies, input, report button or
            // error text.
            return@Section
        }

        ButtonGroup {
            quickMessages.forEach { item ->
                AssistChip(onClick = { send(item, "quick") }, label = { Text(item) })
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedTextField(
                value = input,
                onValueChange = { input = it; isVoice = false },
                modifier = Modifier.weight(1f),
                placeholder = { Text(Strings.get("talk.placeholder")) }
            )
            if (platform.speechAvailable) {
                IconButton(onClick = {
                    if (stopListening != null) {
                        // The listener's end callback also clears stopListening, so the icon returns
                        // to muted either way.
                        stopListening?.invoke()
                        stopListening = null
                    } else {
                        // listen takes a result callback and an end callback and returns a stop
                        // function. Recognised text overwrites the draft and marks it as voice
                        // until the user types again.
                        stopListening = platform.listen(
                            { text, _ -> input = text; isVoice = true },
                            { stopListening = null }
                        )
                    }
                }) {
                    TablerIcon(
                        "microphone",
                        tint = if (stopListening != null) MaterialTheme.colorScheme.primary else muted
                    )
                }
            }
            IconButton(
                onClick = { send(input, if (isVoice) "voice" else "text") },
                enabled = input.isNotBlank()
            ) { TablerIcon("send") }
        }

        TextButton(onClick = { confirmReport = true }) { Text(Strings.get("talk.report"), color = muted) }
        if (confirmReport) {
            ConfirmDialog(
                Strings.get("talk.report.confirm"),
                Strings.get("talk.report"),
                Strings.get("common.back"),
                { confirmReport = false },
                {
                    confirmReport = false
                    // Storing the result in reported makes it replace req in the closing-time
                    // check above.
                    run { reported.value = repo.api.report(req.id) }
                }
            )
        }

        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
