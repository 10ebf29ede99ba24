/*
 * Serializable point holding two Double coordinates and an `at` string.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

@Serializable
data class TrackPoint(
    val lat: Double,
    val lon: Double,
    val at: String,
)
