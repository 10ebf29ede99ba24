package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

/** Контакт для отображения. Необязательные поля по умолчанию null. */
@Serializable
data class ContactView(
    val displayName: String,
    val phone: String? = null,
    val telegram: String? = null,
    val vk: String? = null,
    val plate: String? = null,
)
