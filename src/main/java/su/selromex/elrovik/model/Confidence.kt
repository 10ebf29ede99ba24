/*
 * Three confidence levels, serialized as lowercase names and mapped to stored strings.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Confidence(override val db: String) : DbEnum {
    @SerialName("low") LOW("low"),
    @SerialName("medium") MEDIUM("medium"),
    @SerialName("high") HIGH("high");

    /**
     * Unknown or null strings return null.
     */
    companion object { fun fromDb(s: String?): Confidence? = entries.firstOrNull { it.db == s } }
}
