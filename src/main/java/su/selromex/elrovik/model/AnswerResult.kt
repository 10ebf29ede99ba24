/*
 * Serializable result pairing a request with an optional assistant message that defaults to null.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

@Serializable
data class AnswerResult(
    val request: RequestDto,
    val assistantMessage: String? = null,
)
