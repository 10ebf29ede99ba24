/*
 * Serializable record of a description and coordinates; the voice and chat flags default to false
 * and the vehicle id defaults to null.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

@Serializable
data class DraftCreate(
    val description: String,
    val voiceInput: Boolean = false,
    val lat: Double,
    val lon: Double,
    val fromChat: Boolean = false,
    val vehicleId: Long? = null,
)
