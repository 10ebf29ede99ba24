package su.selromex.elrovik.ui.screens

import androidx.compose.runtime.MutableState
import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.model.AiMessage
import su.selromex.elrovik.model.LatLon
import su.selromex.elrovik.model.RequestDto

/**
 * Passes every argument straight through to loadRequest, so this behaves exactly like loadRequest.
 */
private suspend fun reloadRequest2(
    repo: Repo,
    id: Long,
    request: MutableState<RequestDto?>,
    chat: MutableState<List<AiMessage>>,
    track: MutableState<List<LatLon>>,
) {
    loadRequest(repo, id, request, chat, track)
}
