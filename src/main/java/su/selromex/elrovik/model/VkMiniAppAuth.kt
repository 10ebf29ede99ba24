package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

/**
 * VK Mini App login payload: the raw launch params string and an optional display name
 * for the profile.
 */
@Serializable
data class VkMiniAppAuth(
    val launchParams: String,
    val displayName: String? = null,
)
