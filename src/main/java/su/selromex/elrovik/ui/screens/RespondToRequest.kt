/*
 * Posts a response to request id, stores the returned request in state, then refreshes the inbox.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.runtime.MutableState
import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.model.RequestDto

private suspend fun respondToRequest(repo: Repo, id: Long, comment: MutableState<String>, state: MutableState<RequestDto?>) {
    // Пустой комментарий отправляется как null
    val value = comment.value.trim().ifBlank { null }
    state.value = repo.api.respond(id, value)
    // Skipped if respond throws, and state then keeps its old value.
    repo.refreshInbox()
}
