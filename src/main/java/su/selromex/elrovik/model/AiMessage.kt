/*
 * Serializable chat message record that holds a role, text content and an at string.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

@Serializable
data class AiMessage(
    val role: String,
    val content: String,
    val at: String,
)
