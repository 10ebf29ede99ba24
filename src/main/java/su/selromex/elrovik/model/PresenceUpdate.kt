/*
 * Carries a serializable presence change in which only mode is required, and every other field
 * defaults to null when omitted.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

@Serializable
data class PresenceUpdate(
    val mode: PresenceMode,
    val lat: Double? = null,
    val lon: Double? = null,
    val ttlSec: Int? = null,
    val intervalSec: Int? = null,
    val homeLat: Double? = null,
    val homeLon: Double? = null,
    val onDutyUntil: String? = null,
)
