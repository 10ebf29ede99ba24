package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

/**
 * Публичный профиль помощника глазами клиента.
 *
 * `avatarUrl` — URL фото профиля, может быть `null`.
 */
@Serializable
data class HelperView(
    val id: Long,
    val displayName: String,
    val vehicle: VehicleDto? = null,
    val rating: Double? = null,
    val helpedCount: Int = 0,
    val unverified: Boolean = false,
    val avatarUrl: String? = null,
    val isPro: Boolean = false,
)
