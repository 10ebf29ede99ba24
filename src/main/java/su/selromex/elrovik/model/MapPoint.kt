/*
 * Holds one serializable map point: a latitude, a longitude and a kind string.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

@Serializable
data class MapPoint(
    val lat: Double,
    val lon: Double,
    val kind: String,
)
