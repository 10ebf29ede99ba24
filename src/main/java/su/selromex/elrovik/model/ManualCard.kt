/*
 * Serializable card tying a required failure code to the equipment it needs.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

/**
 * The equipment list falls back to empty when omitted.
 */
@Serializable
data class ManualCard(
    val failureCode: String,
    val equipmentNeeded: List<String> = emptyList()
)
