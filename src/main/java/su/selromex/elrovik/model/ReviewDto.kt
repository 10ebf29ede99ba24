/*
 * Serializable pair of an integer score and optional text, which decoding may omit.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

@Serializable
data class ReviewDto(
    val score: Int,
    val text: String? = null
)
