/*
 * Fetches the chat and stores it in shared Compose state; it must be invoked from a coroutine.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.runtime.MutableState
import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.model.ChatMessage

private class ChatLoader(
    private val repo: Repo,
    private val messages: MutableState<List<ChatMessage>>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The result replaces the whole list rather than being appended.
        messages.value = repo.api.chat()
    }
}
