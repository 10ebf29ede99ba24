package su.selromex.elrovik.ui.components

import su.selromex.elrovik.model.LatLon

class MapController {
    /**
     * Both stay null until assigned, so callers should invoke them with ?.
     */
    var zoomBy: ((Double) -> Unit)? = null
    var moveTo: ((LatLon) -> Unit)? = null
}
