/*
 * Serializable payload for sending one message with its text.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

/**
 * When kind is omitted, it defaults to "text".
 */
@Serializable
data class SendMessageDto(val text: String, val kind: String = "text")
