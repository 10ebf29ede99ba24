/*
 * Sends the selected readiness set as a list, stores the returned value via setMe, then sets step
 * to 3.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import su.selromex.elrovik.data.Repo

internal suspend fun sendReadiness(repo: Repo, selection: MutableState<Set<String>>, step: MutableIntState) {
    repo.setMe(repo.api.putReadiness(selection.value.toList()))
    // Runs only if the request returns without throwing.
    step.intValue = 3
}
