/*
 * Photo kinds whose JSON names equal their database strings.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PhotoKind(override val db: String) : DbEnum {
    @SerialName("request") REQUEST("request"),
    @SerialName("before") BEFORE("before"),
    @SerialName("after") AFTER("after");

    companion object {
        /**
         * Throws NoSuchElementException for an unrecognized string, because there is no fallback
         * entry.
         */
        fun fromDb(db: String): PhotoKind = entries.first { it.db == db }
    }
}
