/*
 * Serializable code plus client kind; a missing client field defaults to ANDROID.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

@Serializable data class CodeExchange(val code: String, val client: ClientKind = ClientKind.ANDROID)
