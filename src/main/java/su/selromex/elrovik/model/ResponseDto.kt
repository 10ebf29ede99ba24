/*
 * Serializable record tying a request, a helper and a status together; the nullable fields default
 * to null when absent.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

@Serializable
data class ResponseDto(
    val id: Long,
    val requestId: Long,
    val helper: HelperView,
    val comment: String? = null,
    val roadDistanceM: Int? = null,
    val etaS: Int? = null,
    val status: ResponseStatus,
    val createdAt: String
)
