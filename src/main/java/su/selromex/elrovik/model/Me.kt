/*
 * Defines a serializable record that combines identity, contact, vehicles, equipment, presence,
 * links, statistics and account flags, and is encoded and decoded through kotlinx.serialization.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

/**
 * Only id and displayName are required when decoding; every other property takes its default when
 * its key is absent, so an empty list, null or a fresh nested DTO stands in.
 */
@Serializable
data class Me(
    val id: Long,
    val displayName: String,
    val phone: String? = null,
    val vehicle: VehicleDto? = null,
    val vehicles: List<VehicleDto> = emptyList(),
    val equipment: List<String> = emptyList(),
    val avatarUrl: String? = null,
    val readiness: List<String> = emptyList(),
    val presence: PresenceDto = PresenceDto(),
    val links: LinksDto = LinksDto(),
    val stats: StatsDto = StatsDto(),
    val isTest: Boolean = false,
    val consentGiven: Boolean = false,
    val proId: Long? = null,
    val proName: String? = null,
    val proApplicationStatus: String? = null,
    val isAdmin: Boolean = false
)
