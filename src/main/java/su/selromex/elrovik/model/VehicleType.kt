/*
 * Three vehicle kinds, serialized under the same strings kept in db.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class VehicleType(override val db: String) : DbEnum {
    @SerialName("car") CAR("car"),
    @SerialName("moto") MOTO("moto"),
    @SerialName("truck") TRUCK("truck");

    companion object {
        /**
         * Null or unknown input falls back to CAR, so lookup never returns null.
         */
        fun fromDb(s: String?): VehicleType = entries.firstOrNull { it.db == s } ?: CAR
    }
}
