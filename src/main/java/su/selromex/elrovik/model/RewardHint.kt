/*
 * Serializable record linking failureCode and Terrain to a typicalRub value, hint optional.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

@Serializable
data class RewardHint(
    val failureCode: String,
    val terrain: Terrain,
    val typicalRub: Int,
    val hint: String? = null
)
