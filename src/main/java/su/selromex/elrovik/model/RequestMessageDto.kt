package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

/**
 * Сообщение в переписке по заявке.
 *
 * @property mine сообщение моё.
 */
@Serializable
data class RequestMessageDto(
    val id: Long,
    val mine: Boolean,
    val kind: String,
    val text: String?,
    /** Момент отправки. */
    val at: String,
)
