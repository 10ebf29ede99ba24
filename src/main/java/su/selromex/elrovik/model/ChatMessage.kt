/*
 * Serializable chat message record; a missing actions field decodes as an empty list.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessage(
    val id: Long,
    val role: String,
    val content: String,
    val at: String,
    val actions: List<ChatAction> = emptyList(),
)
