package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

/**
 * Application to join as a pro; only note may be omitted.
 */
@Serializable
data class ProApplyDto(
    val name: String,
    val kind: String,
    val phone: String,
    val lat: Double,
    val lon: Double,
    val note: String? = null,
)
