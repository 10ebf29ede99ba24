// Stand-in for MapLibre's style source base class (org.maplibre.android.style.sources.Source).
package org.maplibre.android.style.sources

abstract class Source(val id: String)
