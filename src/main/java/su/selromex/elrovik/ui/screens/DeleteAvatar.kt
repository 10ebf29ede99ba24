/*
 * Deletes the avatar, stores the returned profile, and puts any failure message into error.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.runtime.MutableState
import su.selromex.elrovik.data.Repo

private suspend fun deleteAvatar(repo: Repo, error: MutableState<String?>) {
    runCatching { repo.setMe(repo.api.deleteAvatar()) }.onFailure { error.value = it.message }
}
