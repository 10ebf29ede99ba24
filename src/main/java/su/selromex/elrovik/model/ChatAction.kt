/*
 * Serializable action with a required kind and label, and an optional failureCode defaulting to
 * null.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

@Serializable
data class ChatAction(
    val kind: String,
    val label: String,
    val failureCode: String? = null,
)
