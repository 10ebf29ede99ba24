/*
 * Two terrain kinds, each serialized under its name and mapped to a stored string through db.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Terrain(override val db: String) : DbEnum {
    @SerialName("city") CITY("city"),
    @SerialName("rural") RURAL("rural");

    /**
     * Returns null when no entry's db equals s exactly.
     */
    companion object { fun fromDb(s: String) = entries.firstOrNull { it.db == s } }
}
