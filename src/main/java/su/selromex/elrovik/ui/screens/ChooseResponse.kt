/*
 * Chooses a response for request id, then stores the returned request in screen state and marks it
 * active in the repository.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.runtime.MutableState
import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.model.RequestDto
import su.selromex.elrovik.model.ResponseDto

internal suspend fun chooseResponse(repo: Repo, id: Long, resp: ResponseDto, rState: MutableState<RequestDto?>) {
    // Only the response's id is sent.
    val r = repo.api.choose(id, resp.id)
    rState.value = r
    repo.setActive(r)
}
