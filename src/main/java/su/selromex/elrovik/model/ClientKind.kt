/*
 * Enumerates client kinds whose JSON serial name and database string are identical.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ClientKind(override val db: String) : DbEnum {
    @SerialName("android") ANDROID("android"),
    @SerialName("ios") IOS("ios"),
    @SerialName("web") WEB("web"),
    @SerialName("tg_mini") TG_MINI("tg_mini"),
    @SerialName("vk_mini") VK_MINI("vk_mini");
    /**
     * Null or unmatched strings fall back to WEB instead of throwing.
     */
    companion object { fun fromDb(s: String?) = entries.firstOrNull { it.db == s } ?: WEB }
}
