/*
 * Serializable wrapper whose only field is the answer text.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

@Serializable
data class AnswerDto(val text: String)
