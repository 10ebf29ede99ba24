/*
 * Immutable serializable vehicle record; only make, model, color and plate are required.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

/**
 * Decoded input may omit any property that has a default, e.g. a missing type becomes CAR.
 */
@Serializable
data class VehicleDto(
    val make: String,
    val model: String,
    val color: String,
    val plate: String,
    val drive: Drive? = null,
    val fuel: Fuel? = null,
    val id: Long? = null,
    val plateOther: Boolean = false,
    val octane: Int? = null,
    val equipment: List<String> = emptyList(),
    val current: Boolean = false,
    val type: VehicleType = VehicleType.CAR,
    val gearbox: Gearbox? = null,
    val trailer: Boolean = false,
)
