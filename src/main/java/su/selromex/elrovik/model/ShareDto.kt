package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

/**
 * Ссылка [url] для «Поделиться».
 */
@Serializable
data class ShareDto(val url: String)
