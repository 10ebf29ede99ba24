/*
 * Carries a device token together with its platform as one serializable pair.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

/**
 * Both fields lack defaults, so decoding fails if either is missing.
 */
@Serializable
data class DeviceTokenDto(val platform: String, val token: String)
