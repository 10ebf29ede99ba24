package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

/**
 * Подсказка по вознаграждению: [typicalRub] — типичная сумма в рублях
 * (может отсутствовать), [hint] — текст подсказки.
 */
@Serializable
data class RewardSuggestion(val typicalRub: Int?, val hint: String?)
