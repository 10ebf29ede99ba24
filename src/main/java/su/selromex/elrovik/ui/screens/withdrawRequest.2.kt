package su.selromex.elrovik.ui.screens

import androidx.compose.runtime.MutableState
import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.model.RequestDto

/**
 * Failures propagate to whoever runs the action, and state is left unchanged.
 */
internal fun withdrawRequest(repo: Repo, id: Long, state: MutableState<RequestDto?>): suspend () -> Unit = {
    state.value = repo.api.withdraw(id)
}
