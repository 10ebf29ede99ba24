/*
 * Serializable partial update; each field defaults to null when absent from input.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

@Serializable
data class MePatch(
    val displayName: String? = null,
    val phone: String? = null,
    val consent: Boolean? = null,
)
