/*
 * Serializable result plus optional comment, null when absent from input.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

@Serializable
data class CompleteDto(val result: String, val comment: String? = null)
