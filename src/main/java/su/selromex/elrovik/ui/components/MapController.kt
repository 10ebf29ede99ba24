package su.selromex.elrovik.ui.components

import su.selromex.elrovik.model.LatLon

class MapController {
    /**
     * They stay null until MapView assigns them, so callers should invoke them with ?.
     */
    var zoomBy: ((Double) -> Unit)? = null
    var moveTo: ((LatLon) -> Unit)? = null
    var flyTo: ((LatLon, Double) -> Unit)? = null
}
