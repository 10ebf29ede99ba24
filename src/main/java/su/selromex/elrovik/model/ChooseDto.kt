/*
 * Serializable wrapper around one Long responseId, which must be present when decoding.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

@Serializable
data class ChooseDto(
    val responseId: Long,
)
