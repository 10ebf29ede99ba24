/*
 * Cancels request id on the server with the entered reason, shows the returned request and clears
 * the active request.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.runtime.MutableState
import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.model.RequestDto

internal suspend fun cancelRequest(repo: Repo, id: Long, cancelReason: MutableState<String>, request: MutableState<RequestDto?>) {
    request.value = repo.api.cancel(id, cancelReason.value)
    repo.setActive(null)
}
