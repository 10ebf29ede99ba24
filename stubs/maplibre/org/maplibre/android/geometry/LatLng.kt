// Stand-in for MapLibre's coordinate (org.maplibre.android.geometry.LatLng).
package org.maplibre.android.geometry

data class LatLng(val latitude: Double, val longitude: Double)
