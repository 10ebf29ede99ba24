/*
 * Serializable pair of latitude and longitude as doubles, with no range checks on either value.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

@Serializable
data class LatLon(val lat: Double, val lon: Double)
