/*
 * Submits a rating and review text for request id and stores the returned request in state.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.runtime.MutableState
import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.model.RequestDto

private suspend fun reviewRequest(repo: Repo, id: Long, rating: Int, text: String, state: MutableState<RequestDto?>) {
    state.value = repo.api.review(id, rating, text)
}
