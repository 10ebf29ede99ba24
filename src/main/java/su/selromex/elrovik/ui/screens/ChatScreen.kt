/*
 * Shows a chat with an assistant reached through repo.api. The conversation loads once when the
 * screen opens. Each send, action tap or reset replaces the whole message list with the list the
 * server returns. Every call goes through the private run helper, which sets a shared busy flag
 * and error text. The screen reads these to disable buttons, show a typing indicator and print
 * failures. Actions of kind CREATE navigate to another screen instead of calling the server.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.di.AppDependencies
import su.selromex.elrovik.model.ChatActions
import su.selromex.elrovik.model.ChatMessage
import su.selromex.elrovik.model.ChatSend
import su.selromex.elrovik.ui.strings.Strings

@Composable
fun ChatScreen(nav: NavHostController) {
    val repo = AppDependencies.repo
    // The scope is tied to this composition, so leaving the screen cancels any request still in
    // flight.
    val scope = rememberCoroutineScope()
    // Never appended to locally; it always holds exactly the list from the latest successful call.
    val messages = remember { mutableStateOf<List<ChatMessage>>(emptyList()) }
    val input = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()

    // Keyed on Unit, so history is fetched once per entry into composition and not on each
    // recomposition.
    LaunchedEffect(Unit) {
        run(scope, busy, error) {
            messages.value = repo.api.chat()
        }
    }
    // Keyed on the count, so it scrolls only when messages are added or removed. The target is
    // size, not size minus one, because the hint item sits at index 0. With 3 messages the items
    // are 0 to 3, so index 3 is the newest message.
    LaunchedEffect(messages.value.size) {
        if (messages.value.isNotEmpty()) {
            listState.animateScrollToItem(messages.value.size)
        }
    }

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "\uD83E\uDD16 ${Strings.get("chat.title")}",
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.weight(1f),
            )
            // With no messages there is nothing to reset, so the button is hidden.
            if (messages.value.isNotEmpty()) {
                TextButton(
                    onClick = {
                        run(scope, busy, error) {
                            messages.value = repo.api.chatReset()
                        }
                    },
                    // A reply still running would bring the old conversation back.
                    enabled = !busy.value,
                ) { Text(Strings.get("chat.new")) }
            }
        }

        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                Text(
                    Strings.get("chat.hint"),
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(vertical = 4.dp),
                )
            }
            // Ids must be unique within the list, because lazy list keys are required to be
            // distinct. Calling last() here cannot fail, since this block only runs when the list
            // has at least one item.
            items(messages.value, key = { it.id }) { m ->
                ChatMessageItem(
                    message = m,
                    onAction = { act ->
                        if (act.kind == ChatActions.CREATE) {
                            // CREATE never reaches the server; it opens the create route and marks
                            // that it came from the chat.
                            nav.navigate("create?fromChat=1")
                        } else {
                            // Any other action is sent as a ChatSend carrying only the action,
                            // with no text.
                            run(scope, busy, error) {
                                messages.value = repo.api.chatSend(ChatSend(action = act))
                            }
                        }
                    },
                    latest = m == messages.value.last(),
                )
            }
            // Shown while any call runs, including the first history load and resets.
            if (busy.value) {
                item {
                    Text(
                        "\u2026",
                        modifier = Modifier.padding(start = 8.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }

        error.value?.let { msg ->
            Text(
                msg,
                color = MaterialTheme.colorScheme.error,
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            OutlinedTextField(
                value = input.value,
                onValueChange = { input.value = it },
                singleLine = false,
                maxLines = 4,
                modifier = Modifier.weight(1f),
                placeholder = { Text(Strings.get("chat.placeholder")) },
            )
            // The field is cleared before the request starts, so if the call fails the typed text
            // is not put back; only the error is shown.
            Button(
                onClick = {
                    val text = input.value.trim()
                    input.value = ""
                    run(scope, busy, error) {
                        messages.value = repo.api.chatSend(ChatSend(text = text))
                    }
                },
                enabled = input.value.isNotBlank() && !busy.value,
            ) { Text(Strings.get("chat.send")) }
        }
    }
}

// Runs the block in the scope, marking the screen busy and storing any failure message.
private fun run(scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>, fn: suspend () -> Unit): Job =
    scope.launch {
        busy.value = true
        // Clears the previous failure so an old message does not linger beside a new attempt.
        error.value = null
        // e.message can be null, in which case nothing is displayed even though the call failed.
        try { fn() } catch (e: Throwable) { error.value = e.message }
        // Reached on both success and failure because the catch swallows the exception, so busy
        // never stays stuck after an error.
        busy.value = false
    }
