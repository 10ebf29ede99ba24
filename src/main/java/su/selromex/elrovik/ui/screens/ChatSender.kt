/*
 * Sends text via repo.api.chatSend and stores the returned list in shared Compose state.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.runtime.MutableState
import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.model.ChatMessage
import su.selromex.elrovik.model.ChatSend

/**
 * The text is fixed at construction, so each invocation resends the same text.
 */
private class ChatSender(
    private val repo: Repo,
    private val text: String,
    private val messages: MutableState<List<ChatMessage>>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        messages.value = repo.api.chatSend(ChatSend(text))
    }
}
