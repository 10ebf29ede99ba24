/*
 * Calls repo.api.chatReset() from a coroutine and publishes its result to the shared message
 * state.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.runtime.MutableState
import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.model.ChatMessage

private class ChatResetter(
    private val repo: Repo,
    private val messages: MutableState<List<ChatMessage>>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The returned list replaces the old one entirely.
        messages.value = repo.api.chatReset()
    }
}
