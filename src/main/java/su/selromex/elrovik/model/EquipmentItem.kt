/*
 * Serializable equipment entry whose group defaults to "other" and whose icon may be null.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

@Serializable
data class EquipmentItem(
    val code: String,
    val title: String,
    val group: String = "other",
    val icon: String? = null,
)
