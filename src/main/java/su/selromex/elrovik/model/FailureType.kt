package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

/**
 * Один класс неисправности / ситуации: название + симптомы/фразы.
 */
@Serializable
data class FailureType(
    val code: String,
    val title: String,
    /** Видимые симптомы и признаки. */
    val signs: List<String> = emptyList(),
    /** Ключевые фразы. */
    val phrases: List<String> = emptyList(),
    /** Оборудование / класс услуги. */
    val equipment: List<String> = emptyList(),
    /** Альтернативные/вторичные симптомы. */
    val alt: List<String> = emptyList(),
    val urgencyHint: Urgency = Urgency.MEDIUM,
    /** Опасность/риск, если проигнорировать. */
    val danger: String? = null,
    /** Короткий чек-лист «как определить». */
    val checklist: String? = null,
    /** «Можешь помочь так». */
    val selfHelp: List<String> = emptyList(),
    val needsTow: Boolean = false,
    /** Идентификаторы типов. */
    val types: List<String> = emptyList()
)
