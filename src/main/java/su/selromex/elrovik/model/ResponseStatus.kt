/*
 * Response states; each one serializes under the same string it keeps as db.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ResponseStatus(override val db: String) : DbEnum {
    @SerialName("pending") PENDING("pending"),
    @SerialName("chosen") CHOSEN("chosen"),
    @SerialName("rejected") REJECTED("rejected"),
    @SerialName("withdrawn") WITHDRAWN("withdrawn");
    /**
     * Exact, case-sensitive lookup; an unknown string throws NoSuchElementException.
     */
    companion object { fun fromDb(s: String) = entries.first { it.db == s } }
}
