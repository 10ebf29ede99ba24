// Stand-in for MapLibre's map-ready callback (org.maplibre.android.maps.OnMapReadyCallback).
package org.maplibre.android.maps

fun interface OnMapReadyCallback {
    fun onMapReady(maplibreMap: MapLibreMap)
}
