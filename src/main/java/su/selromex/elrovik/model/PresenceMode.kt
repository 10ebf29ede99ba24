/*
 * Lists the four presence modes; each uses one lowercase string as both its serialized name and
 * its db value.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PresenceMode(override val db: String) : DbEnum {
    @SerialName("off") OFF("off"),
    @SerialName("home") HOME("home"),
    @SerialName("here") HERE("here"),
    @SerialName("stream") STREAM("stream");

    /**
     * The lookup compares db text exactly and is case-sensitive, so "HOME" also yields OFF.
     */
    companion object {
        // Unknown or missing values fall back to OFF
        fun fromDb(s: String?): PresenceMode = entries.firstOrNull { it.db == s } ?: OFF
    }
}
