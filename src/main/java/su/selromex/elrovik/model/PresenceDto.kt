package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

/**
 * Presence as the server keeps it. Every field has a default, so a Me without presence still
 * decodes; until is an ISO instant (here mode), intervalSec and point belong to stream mode.
 */
@Serializable
data class PresenceDto(
    val mode: PresenceMode = PresenceMode.OFF,
    val home: LatLon? = null,
    val point: LatLon? = null,
    val until: String? = null,
    val intervalSec: Int? = null,
)
