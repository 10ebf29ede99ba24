// Stand-in for MapLibre's map style (org.maplibre.android.maps.Style), not the real renderer: it keeps
// the sources and layers it was built with. The style URL is kept but not fetched.
package org.maplibre.android.maps

import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.Source

class Style private constructor(val uri: String?, sources: List<Source>, val layers: List<Layer>) {

    private val sources = sources.associateBy { it.id }

    /** Built in one go, so a style is loaded as soon as it exists. */
    val isFullyLoaded: Boolean get() = true

    @Suppress("UNCHECKED_CAST")
    fun <T : Source> getSourceAs(id: String): T? = sources[id] as? T

    class Builder {
        private var uri: String? = null
        private val sources = mutableListOf<Source>()
        private val layers = mutableListOf<Layer>()

        fun fromUri(uri: String) = apply { this.uri = uri }
        fun withSource(source: Source) = apply { sources += source }
        fun withLayer(layer: Layer) = apply { layers += layer }

        internal fun build() = Style(uri, sources.toList(), layers.toList())
    }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }
}
