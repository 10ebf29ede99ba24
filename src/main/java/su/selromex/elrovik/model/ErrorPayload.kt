/*
 * Serializable error body; details defaults to null when absent from input.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

@Serializable
data class ErrorPayload(
    val error: String,
    val message: String,
    val details: Map<String, String>? = null,
)
