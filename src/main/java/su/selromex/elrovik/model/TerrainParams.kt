/*
 * Serializable pairing of WaveSpec entries with a speed in km/h.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

@Serializable
data class TerrainParams(val waves: List<WaveSpec>, val speedKmh: Double)
