/*
 * Serializable payload with one required reason; decoding input that lacks it fails.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

@Serializable
data class CancelDto(
    val reason: String,
)
