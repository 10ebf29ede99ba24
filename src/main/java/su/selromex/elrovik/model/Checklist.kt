/*
 * Serializable record of a code, title and ordered text steps; appliesTo defaults to empty when
 * absent.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

@Serializable
data class Checklist(
    val code: String,
    val title: String,
    val steps: List<String>,
    val appliesTo: List<String> = emptyList(),
)
