/*
 * Posts the completion result for request id through repo.api and puts the returned request into
 * state.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.runtime.MutableState
import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.model.RequestDto

private suspend fun helperComplete(repo: Repo, id: Long, result: String, state: MutableState<RequestDto?>) {
    state.value = repo.api.complete(id, result)
}
