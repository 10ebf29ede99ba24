package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

/**
 * Wave-alert spec: radius in metres, equipment matching mode (default "strict")
 * and recipient cap (default 15).
 */
@Serializable
data class WaveSpec(
    val radiusM: Int,
    val equipment: String = "strict",
    val maxRecipients: Int = 15,
)
