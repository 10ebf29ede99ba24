/*
 * Serializable record of a coordinate pair, kind and title; title and highlighted default when
 * absent from input.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

@Serializable
data class MapPoi(
    val lat: Double,
    val lon: Double,
    val kind: String,
    val title: String? = null,
    val highlighted: Boolean = false,
)
