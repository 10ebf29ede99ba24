/*
 * Serializable complaint tied to a request; a missing messages field decodes as an empty list.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

@Serializable
data class ComplaintDto(
    val id: Long,
    val requestId: Long,
    val fromName: String,
    val aboutName: String,
    val aboutUserId: Long,
    val createdAt: String,
    val messages: List<String> = emptyList(),
)
