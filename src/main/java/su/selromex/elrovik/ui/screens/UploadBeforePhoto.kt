/*
 * Uploads bytes as the BEFORE photo of request id and returns the result of uploadPhoto unchanged.
 */
package su.selromex.elrovik.ui.screens

import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.model.PhotoKind

internal suspend fun uploadBeforePhoto(repo: Repo, id: Long, bytes: ByteArray) =
    repo.api.uploadPhoto(id, PhotoKind.BEFORE, bytes)
