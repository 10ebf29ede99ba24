package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

/**
 * Структурированный разбор заявки от ИИ.
 */
@Serializable
data class AiCard(
    val failureCode: String? = null,
    val confidence: Confidence? = null,
    val equipmentNeeded: List<String> = emptyList(),
    val equipmentAlt: List<String> = emptyList(),
    val urgency: Urgency? = null,
    val urgencyReason: String? = null,
    val questions: List<String> = emptyList(),
    val actionsNow: List<String> = emptyList(),
    val moderation: Moderation = Moderation.OK,
    val title: String? = null,
    val aiLevel: Int = AiLevel.MANUAL,
)
