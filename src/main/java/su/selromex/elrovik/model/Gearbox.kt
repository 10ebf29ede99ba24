/*
 * Gearbox kinds whose serial names match their db strings, kept in step by hand.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Gearbox(override val db: String) : DbEnum {
    @SerialName("manual")
    MANUAL("manual"),

    @SerialName("auto")
    AUTO("auto"),

    @SerialName("robot")
    ROBOT("robot"),

    @SerialName("cvt")
    CVT("cvt");

    companion object {
        /**
         * Linear scan over entries; null, unmatched or differently cased strings yield null.
         */
        fun fromDb(s: String?): Gearbox? = Gearbox.entries.firstOrNull { it.db == s }
    }
}
