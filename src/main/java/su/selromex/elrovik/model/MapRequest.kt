/*
 * Describes one serializable request, identified by id and located by latitude and longitude.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

@Serializable
data class MapRequest(
    val id: Long,
    val lat: Double,
    val lon: Double,
    val failureCode: String? = null,
    val urgency: Urgency? = null,
    val title: String? = null,
)
