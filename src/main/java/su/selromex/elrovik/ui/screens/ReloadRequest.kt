package su.selromex.elrovik.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.model.RequestDto

/**
 * Delegates to loadRequest without keeping the dialog and track, exactly like reloadRequestOnRetry.
 */
private suspend fun reloadRequest(repo: Repo, id: Long, state: MutableState<RequestDto?>) =
    loadRequest(repo, id, state, mutableStateOf(emptyList()), mutableStateOf(emptyList()))
