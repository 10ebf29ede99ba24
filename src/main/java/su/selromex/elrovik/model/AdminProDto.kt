package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

// --- admin ---

@Serializable
data class AdminProDto(
    val id: Long,
    val name: String,
    val kind: String,
    val phone: String,
    val active: Boolean,
    val connected: Boolean,
)
