/*
 * Asks the server to extend request id, then shows the returned request and stores it as the
 * active one.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.runtime.MutableState
import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.model.RequestDto

internal suspend fun extendRequest(repo: Repo, id: Long, request: MutableState<RequestDto?>) {
    request.value = repo.api.extendRequest(id)
    repo.setActive(request.value)
}
