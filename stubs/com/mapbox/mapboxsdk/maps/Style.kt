// Stand-in for the Mapbox Maps SDK 9 Style (the real one lives in a native renderer that cannot load
// on the JVM): keeps the images, layers and sources that the app adds, by id. The remote style's own
// base layers are not fetched, so a loaded style starts empty.
package com.mapbox.mapboxsdk.maps

import android.graphics.drawable.Drawable
import com.mapbox.mapboxsdk.style.layers.Layer
import com.mapbox.mapboxsdk.style.sources.Source

class Style(val uri: String) {

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    /** Set when the style has loaded; cleared when another style replaces it or the map is destroyed. */
    var isFullyLoaded = false
        internal set

    val images = LinkedHashMap<String, Drawable>()
    val sources = LinkedHashMap<String, Source>()
    private val layerMap = LinkedHashMap<String, Layer>()

    /** Label field set by the localization plugin ("name_en", "name_ru", "name", ...). */
    var mapLanguage: String? = null

    /** Layers in the order they were added (bottom to top). */
    val layers: List<Layer> get() { validate("getLayers"); return ArrayList(layerMap.values) }

    fun addImage(name: String, image: Drawable) {
        validate("addImage")
        images[name] = image
    }

    fun addLayer(layer: Layer) {
        validate("addLayer")
        if (layerMap.containsKey(layer.id)) throw IllegalStateException("Layer ${layer.id} already exists")
        layerMap[layer.id] = layer
    }

    fun getLayer(layerId: String): Layer? { validate("getLayer"); return layerMap[layerId] }

    fun removeLayer(layerId: String): Boolean { validate("removeLayer"); return layerMap.remove(layerId) != null }

    fun addSource(source: Source) {
        validate("addSource")
        if (sources.containsKey(source.id)) throw IllegalStateException("Source ${source.id} already exists")
        sources[source.id] = source
    }

    fun getSource(sourceId: String): Source? { validate("getSource"); return sources[sourceId] }

    @Suppress("UNCHECKED_CAST")
    fun <T : Source> getSourceAs(sourceId: String): T? { validate("getSourceAs"); return sources[sourceId] as T? }

    /** As in the real SDK, a source that a layer still uses is not removed. */
    fun removeSource(sourceId: String): Boolean {
        validate("removeSource")
        if (layerMap.values.any { it.sourceId == sourceId }) return false
        return sources.remove(sourceId) != null
    }

    private fun validate(call: String) {
        if (!isFullyLoaded) throw IllegalStateException("Calling $call when a newer style is loading/has loaded.")
    }
}
