/*
 * Uploads avatar bytes and stores the returned profile via setMe.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.runtime.MutableState
import su.selromex.elrovik.data.Repo

private suspend fun saveAvatar(repo: Repo, avatarBytes: ByteArray, saved: MutableState<Boolean>, error: MutableState<String?>) {
    runCatching {
        repo.setMe(repo.api.putAvatar(avatarBytes))
        // Set only after setMe returns; on failure saved keeps its value and error gets the
        // message.
        saved.value = true
    }.onFailure { error.value = it.message }
}
