// Stand-in for MapLibre's map view (org.maplibre.android.maps.MapView), not the real renderer: a
// plain View with a solid background. No tiles are fetched and nothing is drawn. A drag pans the
// camera and reports camera idle when it ends; a tap without a drag reports a map click at the
// tapped point. The lifecycle calls the real view needs are accepted and do nothing.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.PointF
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.hypot

class MapView(context: Context) : View(context) {

    private val map = MapLibreMap(this)
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var lastY = 0f
    private var dragging = false

    init {
        setBackgroundColor(0xFFE8E4DA.toInt())
    }

    /** The map is ready at once, so the callback runs before this returns. */
    fun getMapAsync(callback: OnMapReadyCallback) = callback.onMapReady(map)

    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onDestroy() {}

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x; downY = event.y
                lastX = event.x; lastY = event.y
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging && hypot(event.x - downX, event.y - downY) > touchSlop) dragging = true
                if (dragging) map.panBy(event.x - lastX, event.y - lastY)
                lastX = event.x; lastY = event.y
            }
            MotionEvent.ACTION_UP ->
                if (dragging) map.cameraIdle()
                else map.click(map.projection.fromScreenLocation(PointF(event.x, event.y)))
            MotionEvent.ACTION_CANCEL -> if (dragging) map.cameraIdle()
        }
        return true
    }
}
