/*
 * Sends the trimmed question for request id, stores the request returned with the answer, then
 * reloads the whole AI dialog into state.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.runtime.MutableState
import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.model.AiMessage
import su.selromex.elrovik.model.RequestDto

internal suspend fun askQuestion(repo: Repo, id: Long, questionState: MutableState<String>, rState: MutableState<RequestDto?>, dialogState: MutableState<List<AiMessage>>) {
    val res = repo.api.answer(id, questionState.value.trim())
    // Cleared only after the answer call returns, so a failed call keeps the typed question.
    questionState.value = ""
    rState.value = res.request
    // refresh dialog
    dialogState.value = repo.api.aiDialog(id)
}
