/*
 * Returns a suspend action that, when run, sends the current code for request id and stores the
 * returned request in state.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.runtime.MutableState
import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.model.RequestDto

internal fun confirmRequestCode(
    repo: Repo,
    id: Long,
    code: MutableState<String>,
    state: MutableState<RequestDto?>,
): suspend () -> Unit = {
    state.value = repo.api.confirmCode(id, code.value)
}
