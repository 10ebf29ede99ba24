/*
 * Three levels whose serialized names equal their db strings, so both encodings agree.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Urgency(override val db: String) : DbEnum {
    @SerialName("low") LOW("low"),
    @SerialName("medium") MEDIUM("medium"),
    @SerialName("high") HIGH("high");

    companion object {
        /**
         * Returns null when s is null or matches no db value.
         */
        fun fromDb(s: String?): Urgency? = entries.firstOrNull { it.db == s }
    }
}
