package su.selromex.elrovik.ui.screens

import androidx.compose.runtime.MutableState
import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.model.PhotoDto
import su.selromex.elrovik.model.PhotoKind
import su.selromex.elrovik.model.RequestDto

internal suspend fun uploadRequestPhoto(repo: Repo, dto: RequestDto, bytes: ByteArray, photos: MutableState<List<PhotoDto>>) {
    // The list is taken before the upload and the new photo is appended to it afterwards
    val current = photos.value
    // A failed upload throws here, leaving the photo list unchanged.
    val p = repo.api.uploadPhoto(dto.id, PhotoKind.REQUEST, bytes)
    // A new list is assigned because the state notifies readers only on assignment.
    photos.value = current + p
}
