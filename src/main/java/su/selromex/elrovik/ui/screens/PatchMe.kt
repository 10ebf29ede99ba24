/*
 * Sends a MePatch with only its third field set to true, stores the returned value via setMe, then
 * sets step to 0.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.runtime.MutableIntState
import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.model.MePatch

internal suspend fun patchMe(repo: Repo, step: MutableIntState) {
    repo.setMe(repo.api.patchMe(MePatch(null, null, true)))
    step.intValue = 0
}
