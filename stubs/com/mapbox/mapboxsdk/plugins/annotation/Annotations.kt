// Stand-in for the Mapbox annotation plugin 9 (LineManager, LineOptions, Line, SymbolManager), whose
// real classes draw through the Maps SDK's native renderer that cannot load on the JVM. A LineManager
// keeps its lines and mirrors them into its own GeoJSON source and line layer in the style.
package com.mapbox.mapboxsdk.plugins.annotation

import com.google.gson.JsonObject
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

class Line(val id: Long, val latLngs: List<LatLng>, val lineColor: String?, val lineWidth: Float?) {

    internal fun toFeature(): Feature {
        val properties = JsonObject()
        properties.addProperty("id", id)
        lineColor?.let { properties.addProperty("line-color", it) }
        lineWidth?.let { properties.addProperty("line-width", it) }
        return Feature.fromGeometry(LineString.fromLngLats(latLngs.map { Point.fromLngLat(it.longitude, it.latitude) }), properties)
    }
}

class LineOptions {
    var latLngs: List<LatLng> = emptyList()
        private set
    var lineColor: String? = null
        private set
    var lineWidth: Float? = null
        private set

    fun withLatLngs(latLngs: List<LatLng>): LineOptions { this.latLngs = ArrayList(latLngs); return this }
    fun withLineColor(lineColor: String): LineOptions { this.lineColor = lineColor; return this }
    fun withLineWidth(lineWidth: Float): LineOptions { this.lineWidth = lineWidth; return this }
}

class LineManager(val mapView: MapView, val mapboxMap: MapboxMap, val style: Style) {

    /** Lines by id, in creation order. */
    val annotations = LinkedHashMap<Long, Line>()

    private val managerId = ++managers
    val sourceId = "mapbox-android-line-source-$managerId"
    val layerId = "mapbox-android-line-layer-$managerId"
    private val source = GeoJsonSource(sourceId)
    private var nextId = 0L

    init {
        style.addSource(source)
        style.addLayer(LineLayer(layerId, sourceId))
    }

    fun create(options: LineOptions): Line {
        val line = Line(nextId++, options.latLngs, options.lineColor, options.lineWidth)
        annotations[line.id] = line
        source.setGeoJson(FeatureCollection.fromFeatures(annotations.values.map { it.toFeature() }))
        return line
    }

    private companion object {
        var managers = 0
    }
}

/** No symbols are made through it here; it only keeps whether it was destroyed. */
class SymbolManager(val mapView: MapView, val mapboxMap: MapboxMap, val style: Style) {
    var isDestroyed = false
        private set

    fun onDestroy() { isDestroyed = true }
}
