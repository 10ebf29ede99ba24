/*
 * Moves the draft to a new point and stores the server's updated copy both in the screen state and
 * as the active request.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.runtime.MutableState
import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.model.LatLon
import su.selromex.elrovik.model.RequestDto

internal suspend fun moveDraftPoint(repo: Repo, dto: RequestDto, point: LatLon, draft: MutableState<RequestDto?>) {
    draft.value = repo.api.movePoint(dto.id, point)
    repo.setActive(draft.value)
}
