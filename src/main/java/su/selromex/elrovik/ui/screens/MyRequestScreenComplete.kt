/*
 * Completes request id with the result text res, shows the server's reply and makes that reply the
 * active request.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.runtime.MutableState
import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.model.RequestDto

internal suspend fun completeRequest(repo: Repo, id: Long, res: String, request: MutableState<RequestDto?>) {
    request.value = repo.api.complete(id, res)
    repo.setActive(request.value)
}
