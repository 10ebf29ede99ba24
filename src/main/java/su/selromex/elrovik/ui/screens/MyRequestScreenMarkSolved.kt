/*
 * Marks request id as solved remotely, shows the server's updated request and clears the active
 * request.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.runtime.MutableState
import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.model.RequestDto

internal suspend fun markSolvedRemotely(repo: Repo, id: Long, request: MutableState<RequestDto?>) {
    request.value = repo.api.solvedRemotely(id)
    repo.setActive(null)
}
