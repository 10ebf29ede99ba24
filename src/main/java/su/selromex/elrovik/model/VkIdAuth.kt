package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

/**
 * VK ID login payload: the VK ID `access` token plus the kind of client that obtained it
 * (ANDROID unless stated otherwise).
 */
@Serializable
data class VkIdAuth(
    val accessToken: String,
    val client: ClientKind = ClientKind.ANDROID,
)
