package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

/** Доменные DTO — зеркало JSON сервера. */

@Serializable data class ActiveDto(val active: Boolean)
