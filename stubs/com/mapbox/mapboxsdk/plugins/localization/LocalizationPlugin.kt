// Stand-in for the Mapbox localization plugin 9 (the real one edits label layers in the Maps SDK's
// native renderer, which cannot load on the JVM): it records the label field on the style and points
// the text field of the style's symbol layers at it.
package com.mapbox.mapboxsdk.plugins.localization

import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.layers.PropertyValue
import com.mapbox.mapboxsdk.style.layers.SymbolLayer

class LocalizationPlugin(val mapView: MapView, val mapboxMap: MapboxMap, val style: Style) {

    /** language is the label field to show, such as "name_en", "name_ru" or "name". */
    fun setMapLanguage(language: String) {
        style.mapLanguage = language
        for (layer in style.layers) {
            val textField = layer.properties["text-field"]?.value as? String ?: continue
            if (layer is SymbolLayer) {
                layer.setProperties(PropertyValue("text-field", textField.replace(Regex("\\{name[^}]*\\}"), "{$language}")))
            }
        }
    }
}
