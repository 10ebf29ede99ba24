/*
 * Carries one Telegram link URL as a serializable data object.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

/**
 * With no default, url must be present when decoding.
 */
@Serializable
data class TelegramLinkDto(
    val url: String,
)
