// Stand-in for MapLibre's camera updates (org.maplibre.android.camera.CameraUpdate and
// CameraUpdateFactory): each update gives the camera position it leads to from the current one.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap

fun interface CameraUpdate {
    fun getCameraPosition(maplibreMap: MapLibreMap): CameraPosition
}

object CameraUpdateFactory {

    fun newLatLng(latLng: LatLng) = CameraUpdate { CameraPosition(latLng, it.cameraPosition.zoom) }

    fun newLatLngZoom(latLng: LatLng, zoom: Double) = CameraUpdate { CameraPosition(latLng, zoom) }

    fun zoomBy(amount: Double) = CameraUpdate {
        CameraPosition(it.cameraPosition.target, (it.cameraPosition.zoom + amount).coerceIn(0.0, 22.0))
    }
}
