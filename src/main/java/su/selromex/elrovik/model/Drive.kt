/*
 * Three drive types, each serialized and stored under the same lowercase code.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Drive(override val db: String) : DbEnum {
    @SerialName("fwd")
    FWD("fwd"),

    @SerialName("rwd")
    RWD("rwd"),

    @SerialName("awd")
    AWD("awd");

    companion object {
        /**
         * Returns null for a null or unknown code, so "FWD" would not match because the match is
         * exact and case-sensitive.
         */
        fun fromDb(s: String?) = entries.firstOrNull { it.db == s }
    }
}
