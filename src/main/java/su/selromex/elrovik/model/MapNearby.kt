package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

// --- Map models ---

@Serializable
data class MapNearby(
    val helpers: List<MapPoint>,
    val helpersCount: Int,
    val requests: List<MapRequest>,
    val waitingCount: Int = 0,
)
