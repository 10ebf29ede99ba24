/*
 * Serializable model with one optional reward field that defaults to null.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

@Serializable
data class PublishDto(
    val rewardRub: Int? = null,
)
