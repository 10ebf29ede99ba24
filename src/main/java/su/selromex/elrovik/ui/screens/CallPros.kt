/*
 * Calls pros for request id, puts the returned request in screen state and marks it active in the
 * repository.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.runtime.MutableState
import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.model.RequestDto

internal suspend fun callPros(repo: Repo, id: Long, rState: MutableState<RequestDto?>) {
    val r = repo.api.callPros(id)
    rState.value = r
    repo.setActive(r)
}
