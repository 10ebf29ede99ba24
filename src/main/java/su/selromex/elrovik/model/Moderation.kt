/*
 * Maps moderation states to identical JSON names and database strings; fromDb scans entries in
 * declaration order, comparing db exactly and case-sensitively.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Moderation(override val db: String) : DbEnum {
    @SerialName("ok") OK("ok"),
    @SerialName("offtopic") OFFTOPIC("offtopic"),
    @SerialName("suspicious") SUSPICIOUS("suspicious");

    companion object {
        // Unknown or missing values fall back to OK
        fun fromDb(db: String?): Moderation = entries.firstOrNull { it.db == db } ?: OK
    }
}
