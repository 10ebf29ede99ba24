/*
 * Sends the trimmed answer, then clears the input and stores the returned request as both the
 * draft and the active request.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.runtime.MutableState
import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.model.RequestDto

internal suspend fun submitAnswer(repo: Repo, dto: RequestDto, answer: MutableState<String>, draft: MutableState<RequestDto?>) {
    val res = repo.api.answer(dto.id, answer.value.trim())
    // The input is cleared only after the call returns, so a failed call keeps the typed text.
    answer.value = ""
    draft.value = res.request
    repo.setActive(res.request)
}
