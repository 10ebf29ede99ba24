// Stand-in for MapLibre's projection (org.maplibre.android.maps.Projection): Web Mercator between
// the view's pixels and coordinates, for the map's current centre and zoom (512 px world at zoom 0).
package org.maplibre.android.maps

import android.graphics.PointF
import android.view.View
import org.maplibre.android.geometry.LatLng
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sinh
import kotlin.math.tan

class Projection internal constructor(private val map: MapLibreMap, private val view: View) {

    private fun worldSize() = 512.0 * view.resources.displayMetrics.density * 2.0.pow(map.cameraPosition.zoom)

    private fun centre() = map.cameraPosition.target ?: LatLng(0.0, 0.0)

    private fun worldX(lon: Double, size: Double) = (lon + 180.0) / 360.0 * size

    private fun worldY(lat: Double, size: Double) =
        (1.0 - ln(tan(PI / 4 + Math.toRadians(lat) / 2)) / PI) / 2.0 * size

    fun toScreenLocation(latLng: LatLng): PointF {
        val size = worldSize()
        val c = centre()
        return PointF(
            (worldX(latLng.longitude, size) - worldX(c.longitude, size) + view.width / 2.0).toFloat(),
            (worldY(latLng.latitude, size) - worldY(c.latitude, size) + view.height / 2.0).toFloat(),
        )
    }

    fun fromScreenLocation(point: PointF): LatLng {
        val size = worldSize()
        val c = centre()
        val x = worldX(c.longitude, size) + point.x - view.width / 2.0
        val y = worldY(c.latitude, size) + point.y - view.height / 2.0
        val lon = x / size * 360.0 - 180.0
        val lat = Math.toDegrees(atan(sinh(PI * (1.0 - 2.0 * y / size))))
        // Longitude wraps round the world; latitude stays within the Mercator range by itself.
        return LatLng(lat, ((lon + 540.0) % 360.0) - 180.0)
    }
}
