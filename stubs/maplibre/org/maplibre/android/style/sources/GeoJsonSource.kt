// Stand-in for MapLibre's GeoJSON source (org.maplibre.android.style.sources.GeoJsonSource), not the
// real renderer: it keeps the last data it was given, which is what the map would show.
package org.maplibre.android.style.sources

import org.maplibre.geojson.FeatureCollection

class GeoJsonSource(id: String) : Source(id) {

    /** The collection last handed to setGeoJson; null until then. */
    var data: FeatureCollection? = null
        private set

    fun setGeoJson(featureCollection: FeatureCollection) {
        data = featureCollection
    }
}
