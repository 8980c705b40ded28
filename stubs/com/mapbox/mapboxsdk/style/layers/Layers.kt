// Stand-in for the Mapbox Maps SDK 9 style layers and their properties (the real ones live in a native
// renderer that cannot load on the JVM): each layer keeps the property values set on it, by name.
package com.mapbox.mapboxsdk.style.layers

import com.mapbox.mapboxsdk.utils.ColorUtils

abstract class Layer(val id: String, val sourceId: String?) {

    /** Property values by style-spec name ("icon-image", "line-color", "visibility", ...). */
    val properties = LinkedHashMap<String, PropertyValue<*>>()

    fun setProperties(vararg values: PropertyValue<*>) {
        for (value in values) properties[value.name] = value
    }
}

class SymbolLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg values: PropertyValue<*>): SymbolLayer {
        setProperties(*values)
        return this
    }
}

class LineLayer(id: String, sourceId: String) : Layer(id, sourceId)

class FillLayer(id: String, sourceId: String) : Layer(id, sourceId)

class RasterLayer(id: String, sourceId: String) : Layer(id, sourceId)

class PropertyValue<T>(@JvmField val name: String, @JvmField val value: T?) {
    override fun toString() = "$name: ${if (value is Array<*>) value.contentToString() else value}"
}

object Property {
    const val VISIBLE = "visible"
    const val NONE = "none"
    const val LINE_CAP_ROUND = "round"
    const val LINE_JOIN_ROUND = "round"
}

/** Colours given as ints are kept as "rgba(r, g, b, a)" strings, as the real SDK does. */
object PropertyFactory {
    @JvmStatic fun visibility(value: String) = PropertyValue("visibility", value)
    @JvmStatic fun iconSize(value: Float) = PropertyValue("icon-size", value)
    @JvmStatic fun iconImage(value: String) = PropertyValue("icon-image", value)
    @JvmStatic fun iconAllowOverlap(value: Boolean) = PropertyValue("icon-allow-overlap", value)
    @JvmStatic fun iconIgnorePlacement(value: Boolean) = PropertyValue("icon-ignore-placement", value)
    @JvmStatic fun iconAnchor(value: String) = PropertyValue("icon-anchor", value)
    @JvmStatic fun iconOffset(value: Array<Float>) = PropertyValue("icon-offset", value)
    @JvmStatic fun iconRotate(value: Float) = PropertyValue("icon-rotate", value)
    @JvmStatic fun textAllowOverlap(value: Boolean) = PropertyValue("text-allow-overlap", value)
    @JvmStatic fun textSize(value: Float) = PropertyValue("text-size", value)
    @JvmStatic fun textFont(value: Array<String>) = PropertyValue("text-font", value)
    @JvmStatic fun textColor(value: Int) = PropertyValue("text-color", ColorUtils.colorToRgbaString(value))
    @JvmStatic fun lineOpacity(value: Float) = PropertyValue("line-opacity", value)
    @JvmStatic fun lineCap(value: String) = PropertyValue("line-cap", value)
    @JvmStatic fun lineJoin(value: String) = PropertyValue("line-join", value)
    @JvmStatic fun lineWidth(value: Float) = PropertyValue("line-width", value)
    @JvmStatic fun lineColor(value: Int) = PropertyValue("line-color", ColorUtils.colorToRgbaString(value))
    @JvmStatic fun lineDasharray(value: Array<Float>) = PropertyValue("line-dasharray", value)
    @JvmStatic fun fillOpacity(value: Float) = PropertyValue("fill-opacity", value)
    @JvmStatic fun fillColor(value: Int) = PropertyValue("fill-color", ColorUtils.colorToRgbaString(value))
}
