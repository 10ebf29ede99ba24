/*
 * Carries one application record as a serializable value with coordinates, a status string and an
 * optional note and claim.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

/**
 * Only note and claimName have defaults, so decoding accepts input without them, while any other
 * missing key fails.
 */
@Serializable
data class ProApplicationDto(
    val id: Long,
    val userName: String,
    val name: String,
    val kind: String,
    val phone: String,
    val lat: Double,
    val lon: Double,
    val note: String? = null,
    val status: String,
    val createdAt: String,
    val claimName: String? = null
)
