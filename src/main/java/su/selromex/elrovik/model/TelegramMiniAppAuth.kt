package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

// === Telegram Mini App Auth ===

@Serializable
data class TelegramMiniAppAuth(
    val initData: String,
    val client: ClientKind = ClientKind.TG_MINI,
)
