/*
 * Cancels the chosen response for request id, then stores the returned request in screen state and
 * marks it active.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.runtime.MutableState
import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.model.RequestDto

internal suspend fun unchooseRequest(repo: Repo, id: Long, confirmUnchoose: MutableState<Boolean>, rState: MutableState<RequestDto?>) {
    // Closed before the network call, so the dialog stays closed even if unchoose throws.
    confirmUnchoose.value = false
    val r = repo.api.unchoose(id)
    rState.value = r
    repo.setActive(r)
}
