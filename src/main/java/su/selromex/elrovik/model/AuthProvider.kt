/*
 * Enumerates the sign-in providers, each with its DbEnum db string.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AuthProvider(override val db: String) : DbEnum {
    /**
     * Each SerialName matches its db string, so the JSON and stored names are the same.
     */
    @SerialName("telegram")
    TELEGRAM("telegram"),

    @SerialName("vk")
    VK("vk"),

    @SerialName("test")
    TEST("test"),
}
