package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

/** Заявка во входящих вместе с номером волны. */
@Serializable
data class InboxItem(val request: RequestDto, val wave: Int)
