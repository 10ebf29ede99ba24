/*
 * Serializable wrapper carrying a single code string as one JSON field.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

@Serializable data class CodeDto(val code: String)
