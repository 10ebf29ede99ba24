/*
 * Serializable holder of an optional token, a required user, and isNew defaulting to false.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

@Serializable
data class AuthSession(
    val token: String? = null,
    val user: Me,
    val isNew: Boolean = false,
)
