/*
 * Serializable wrapper holding a list of code strings under one field.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

@Serializable data class CodesDto(val codes: List<String>)
