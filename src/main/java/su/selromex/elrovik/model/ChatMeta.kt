/*
 * Serializable holder of an action list and a nullable failure code, both optional when decoding.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

@Serializable
data class ChatMeta(
    val actions: List<ChatAction> = emptyList(),
    val failureCode: String? = null,
)
