package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

// === Stats ===

@Serializable
data class StatsDto(
    val helpedCount: Int = 0,
    val rating: Double? = null,
    val reviewsCount: Int = 0,
)
