/*
 * Fuel kinds whose JSON names and db strings are the same lowercase words.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Fuel(override val db: String) : DbEnum {
    @SerialName("petrol")
    PETROL("petrol"),

    @SerialName("diesel")
    DIESEL("diesel"),

    @SerialName("electric")
    ELECTRIC("electric"),

    @SerialName("hybrid")
    HYBRID("hybrid");

    companion object {
        /**
         * Exact, case-sensitive match on db; unknown or null input returns null instead of
         * throwing.
         */
        fun fromDb(s: String?): Fuel? = Fuel.entries.firstOrNull { it.db == s }
    }
}
