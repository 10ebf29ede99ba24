/*
 * Holds one server-sent event payload decoded with kotlinx.serialization, where type is the only
 * required field.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

/**
 * Every field except type defaults to null, so a payload may omit any of them and still decode.
 */
@Serializable
data class SseEventDto(
    val type: String,
    val requestId: Long? = null,
    val responseId: Long? = null,
    val state: RequestState? = null,
    val wave: Int? = null,
    val status: ResponseStatus? = null,
    val lat: Double? = null,
    val lon: Double? = null,
    val at: String? = null,
)
