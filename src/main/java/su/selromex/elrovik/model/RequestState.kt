/*
 * Lists the states of a request, each holding one string used both as its stored value and,
 * through SerialName, as its serialized name; it groups states into closed and active sets and
 * maps a stored string back to a state.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Статус заявки (request).
 */
@Serializable
enum class RequestState(override val db: String) : DbEnum {
    @SerialName("draft")
    DRAFT("draft"),
    @SerialName("open")
    OPEN("open"),
    @SerialName("chosen")
    CHOSEN("chosen"),
    @SerialName("confirmed")
    CONFIRMED("confirmed"),
    @SerialName("done")
    DONE("done"),
    @SerialName("solved_remotely")
    SOLVED_REMOTELY("solved_remotely"),
    @SerialName("expired")
    EXPIRED("expired"),
    @SerialName("cancelled")
    CANCELLED("cancelled");

    /**
     * DRAFT is neither closed nor active.
     */
    val isClosed: Boolean get() = this == DONE || this == SOLVED_REMOTELY || this == EXPIRED || this == CANCELLED
    val isActive: Boolean get() = this == OPEN || this == CHOSEN || this == CONFIRMED

    companion object {
        /**
         * Matching is exact and case-sensitive; "Open" or an unknown string throws
         * NoSuchElementException.
         */
        fun fromDb(s: String): RequestState = entries.first { it.db == s }
    }
}
