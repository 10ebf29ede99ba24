/*
 * Serializable login and secret; client falls back to ClientKind.WEB when absent.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

@Serializable
data class TestAuth(
    val login: String,
    val secret: String,
    val client: ClientKind = ClientKind.WEB,
)
