/*
 * Serializable history entry pairing a request with its role as a plain string.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

@Serializable
data class HistoryItem(
    val request: RequestDto,
    val role: String,
)
