// Stand-in for MapLibre's camera position (org.maplibre.android.camera.CameraPosition): centre and zoom.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

class CameraPosition(val target: LatLng?, val zoom: Double)
