/*
 * Serializable photo record; kind encodes through PhotoKind's SerialName strings.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

@Serializable
data class PhotoDto(
    val id: Long,
    val kind: PhotoKind,
    val url: String,
)
