/*
 * Serializable payload holding an optional comment that defaults to null.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

@Serializable data class RespondDto(val comment: String? = null)
