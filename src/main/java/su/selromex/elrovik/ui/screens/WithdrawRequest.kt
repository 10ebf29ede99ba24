/*
 * Withdraws request id through repo.api and replaces state with the request that the call returns.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.runtime.MutableState
import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.model.RequestDto

private suspend fun withdrawRequest(repo: Repo, id: Long, state: MutableState<RequestDto?>) {
    state.value = repo.api.withdraw(id)
}
