package su.selromex.elrovik.ui.components

import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point
import su.selromex.elrovik.model.LatLon
import su.selromex.elrovik.model.MapPoi
import su.selromex.elrovik.model.MapPoint
import su.selromex.elrovik.model.MapRequest

/** Holds the map, its loaded style and the last applied focus key. */
internal class MapHolder {
    var map: MapLibreMap? = null
    var style: Style? = null
    var lastFocusKey: Int = 0
    var onCameraIdle: ((LatLon) -> Unit)? = null

    /**
     * GeoJSON points take longitude first, so the order here is the reverse of LatLon's lat, lon.
     */
    private fun point(p: LatLon): Point = Point.fromLngLat(p.lon, p.lat)

    /**
     * If the style has no source with this id, the update is skipped without error.
     */
    private fun set(id: String, fc: FeatureCollection) {
        style?.getSourceAs<GeoJsonSource>(id)?.setGeoJson(fc)
    }

    /** Pushes the given data into the style's GeoJSON sources once the style is fully loaded. */
    fun apply(
        helpers: List<MapPoint>,
        requests: List<MapRequest>,
        me: LatLon?,
        target: LatLon?,
        track: List<LatLon>,
        pois: List<MapPoi>,
    ) {
        // Each call replaces all six sources, so empty lists or a null me or target clear what was
        // shown before.
        val s = style ?: return
        // Sources can only be set once the style is fully loaded. Until then the call does nothing
        // and the data is not kept, so apply must run again afterwards.
        if (!s.isFullyLoaded) return
        set("pois", FeatureCollection.fromFeatures(pois.map { poi ->
            Feature.fromGeometry(point(LatLon(poi.lat, poi.lon))).apply {
                addStringProperty("kind", poi.kind)
                addBooleanProperty("hl", poi.highlighted)
            }
        }))
        set("helpers", FeatureCollection.fromFeatures(helpers.map {
            Feature.fromGeometry(point(LatLon(it.lat, it.lon)))
        }))
        set("requests", FeatureCollection.fromFeatures(requests.map {
            Feature.fromGeometry(point(LatLon(it.lat, it.lon))).apply {
                addNumberProperty("id", it.id)
            }
        }))
        set("me", FeatureCollection.fromFeatures(listOfNotNull(me?.let { Feature.fromGeometry(point(it)) })))
        set("target", FeatureCollection.fromFeatures(listOfNotNull(target?.let { Feature.fromGeometry(point(it)) })))
        // A line needs at least two points.
        set("track", FeatureCollection.fromFeatures(
            if (track.size > 1)
                listOf(Feature.fromGeometry(LineString.fromLngLats(track.map { point(it) })))
            else emptyList()
        ))
    }
}
