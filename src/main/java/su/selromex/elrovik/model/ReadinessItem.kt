package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

/**
 * Один пункт готовности.
 */
@Serializable
data class ReadinessItem(
    val code: String,
    /** Текст строки для UI. */
    val title: String,
    /** Иконка пункта; по умолчанию null. */
    val icon: String? = null,
)
