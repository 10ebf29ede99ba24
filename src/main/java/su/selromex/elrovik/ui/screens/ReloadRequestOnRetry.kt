/*
 * Reloads request id into state through loadRequest, passing two fresh empty list states whose
 * contents are then dropped.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.model.RequestDto

private suspend fun reloadRequestOnRetry(repo: Repo, id: Long, state: MutableState<RequestDto?>) =
    loadRequest(repo, id, state, mutableStateOf(emptyList()), mutableStateOf(emptyList()))
