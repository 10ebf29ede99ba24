package su.selromex.elrovik.ui.screens

import androidx.compose.runtime.MutableState
import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.model.RequestDto

/**
 * Delegates to reload with the same arguments, exactly like reloadRequestOnRetry.
 */
private suspend fun reloadRequest(repo: Repo, id: Long, state: MutableState<RequestDto?>) = reload(repo, id, state)
