/*
 * Submits a rating and optional review for request id and shows the returned request, leaving the
 * active request untouched.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.runtime.MutableState
import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.model.RequestDto

internal suspend fun reviewRequest(repo: Repo, id: Long, rating: Int, review: String?, request: MutableState<RequestDto?>) {
    request.value = repo.api.review(id, rating, review)
}
