// Stand-in for MapLibre's map controller (org.maplibre.android.maps.MapLibreMap), not the real
// renderer. The camera (centre, zoom) is plain state: a camera move jumps there at once and reports
// camera idle. setStyle builds the style from its builder (the style URL is not fetched) and hands it
// over loaded.
package org.maplibre.android.maps

import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng

class MapLibreMap internal constructor(view: MapView) {

    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 0.0)
        private set

    /** The style last set; null until setStyle. */
    var style: Style? = null
        private set

    val projection = Projection(this, view)

    private val idleListeners = mutableListOf<OnCameraIdleListener>()
    private val clickListeners = mutableListOf<OnMapClickListener>()

    fun addOnCameraIdleListener(listener: OnCameraIdleListener) {
        idleListeners += listener
    }

    fun addOnMapClickListener(listener: OnMapClickListener) {
        clickListeners += listener
    }

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.getCameraPosition(this)
        cameraIdle()
    }

    /** Nothing is animated here: the camera jumps, as moveCamera does. */
    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        val loaded = builder.build()
        style = loaded
        callback.onStyleLoaded(loaded)
    }

    /** Moves the centre so the map follows a drag of (dx, dy) pixels. */
    internal fun panBy(dx: Float, dy: Float) {
        val p = projection
        val centre = p.toScreenLocation(cameraPosition.target ?: LatLng(0.0, 0.0))
        centre.offset(-dx, -dy)
        cameraPosition = CameraPosition(p.fromScreenLocation(centre), cameraPosition.zoom)
    }

    internal fun cameraIdle() {
        idleListeners.toList().forEach { it.onCameraIdle() }
    }

    /** Listeners are asked in turn until one handles the click. */
    internal fun click(point: LatLng) {
        clickListeners.toList().any { it.onMapClick(point) }
    }

    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng): Boolean
    }
}
