/*
 * Defines one serializable bundle of tuning values: city and rural terrain settings plus plain
 * numbers, lists and a string-keyed map.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

/**
 * Only city and rural are required when decoding; any other field that is absent falls back to the
 * default shown here.
 */
@Serializable
data class WaveParams(
    val city: TerrainParams,
    val rural: TerrainParams,
    val densityRadiusM: Int = 3000,
    val densityThreshold: Int = 5,
    val rerankTop: Int = 10,
    val rewardSuspiciousRub: Int = 3_000,
    val etaFactor: Double = 1.3,
    val emptyDensityThreshold: Int = 1,
    val remindBeforeMin: Int = 10,
    val prosManualMin: Int = 5,
    val prosAutoMin: Int = 20,
    val sweepSec: Int = 120,
    val towBy: Map<String, List<String>> = emptyMap(),
    val urgentPlaces: List<String> = emptyList(),
    val cityMinPopulation: Int = 20_000,
    val cityRadiusBaseM: Int = 2_000,
    val cityRadiusPerSqrtM: Double = 8.0,
)
