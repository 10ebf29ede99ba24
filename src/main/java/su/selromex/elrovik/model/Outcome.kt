/*
 * Lists outcomes, each serialized and stored under the same lowercase string.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Outcome(override val db: String) : DbEnum {
    @SerialName("helped") HELPED("helped"),
    @SerialName("solved_remotely") SOLVED_REMOTELY("solved_remotely"),
    @SerialName("expired") EXPIRED("expired"),
    @SerialName("cancelled") CANCELLED("cancelled");

    companion object {
        /**
         * first throws NoSuchElementException when no entry matches, so an unknown stored string
         * fails instead of defaulting.
         */
        fun fromDb(db: String): Outcome = entries.first { it.db == db }
    }
}
