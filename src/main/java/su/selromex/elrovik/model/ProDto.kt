package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

/** Pro-контакт. */
@Serializable
data class ProDto(
    val id: Long,
    val name: String,
    val kind: String,
    val phone: String,
    val distanceM: Int? = null,
    val note: String? = null,
    val services: List<String> = emptyList(),
    val lat: Double? = null,
    val lon: Double? = null,
    val connected: Boolean = false,
)
