/*
 * Serializable presence and reachability flags for Telegram and VK links; any flag missing from
 * decoded input defaults to false.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

@Serializable
data class LinksDto(
    val hasTelegram: Boolean = false,
    val tgReachable: Boolean = false,
    val hasVk: Boolean = false,
    val vkReachable: Boolean = false
)
