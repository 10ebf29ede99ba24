// Stand-in for MapLibre's style layers (org.maplibre.android.style.layers: Layer, CircleLayer,
// LineLayer, PropertyValue, PropertyFactory), not the real renderer: a layer keeps its source,
// filter and paint properties; nothing is drawn.
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

abstract class Layer(val id: String) {
    val properties = mutableListOf<PropertyValue<*>>()
}

class CircleLayer(layerId: String, val sourceId: String) : Layer(layerId) {
    var filter: Expression? = null
        private set

    fun withFilter(filter: Expression) = apply { this.filter = filter }
    fun withProperties(vararg properties: PropertyValue<*>) = apply { this.properties += properties }
}

class LineLayer(layerId: String, val sourceId: String) : Layer(layerId) {
    fun withProperties(vararg properties: PropertyValue<*>) = apply { this.properties += properties }
}

class PropertyValue<T>(val name: String, val value: T)

object PropertyFactory {
    fun circleColor(value: String) = PropertyValue("circle-color", value)
    fun circleRadius(value: Float) = PropertyValue("circle-radius", value)
    fun lineColor(value: String) = PropertyValue("line-color", value)
    fun lineWidth(value: Float) = PropertyValue("line-width", value)
}
