/*
 * Serializable version record; telegramBot and vkGroupId default to null when missing from input.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

@Serializable
data class VersionInfo(
    val version: String,
    val knowledgeHash: String,
    val env: String,
    val telegramBot: String? = null,
    val vkGroupId: String? = null,
)
