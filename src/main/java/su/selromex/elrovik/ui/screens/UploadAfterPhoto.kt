/*
 * Uploads bytes as the AFTER photo of request id and returns whatever uploadPhoto returns.
 */
package su.selromex.elrovik.ui.screens

import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.model.PhotoKind

internal suspend fun uploadAfterPhoto(repo: Repo, id: Long, bytes: ByteArray) =
    repo.api.uploadPhoto(id, PhotoKind.AFTER, bytes)
