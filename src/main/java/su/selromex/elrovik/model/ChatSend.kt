/*
 * Serializable payload with optional text and an optional ChatAction, both null when omitted.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

@Serializable
data class ChatSend(
    val text: String? = null,
    val action: ChatAction? = null,
)
