// Stand-in for the Mapbox Maps SDK 9 style sources (the real ones live in a native renderer that
// cannot load on the JVM): a GeoJSON source keeps the data it was last given, an image source its
// image and corners.
package com.mapbox.mapboxsdk.style.sources

import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.GeoJson
import com.mapbox.mapboxsdk.geometry.LatLngQuad

abstract class Source(val id: String)

class GeoJsonSource(id: String) : Source(id) {

    /** The Feature or FeatureCollection last given; null while empty. */
    var data: GeoJson? = null
        private set

    /** The features of data. */
    val features: List<Feature>
        get() = when (val d = data) {
            is FeatureCollection -> d.features() ?: emptyList()
            is Feature -> listOf(d)
            else -> emptyList()
        }

    constructor(id: String, feature: Feature) : this(id) { data = feature }

    constructor(id: String, features: FeatureCollection) : this(id) { data = features }

    fun setGeoJson(feature: Feature) { data = feature }

    fun setGeoJson(features: FeatureCollection) { data = features }
}

class ImageSource(id: String, coordinates: LatLngQuad, val resourceId: Int) : Source(id) {

    /** The corners the image is stretched over. */
    var quad: LatLngQuad = coordinates
        private set

    fun setCoordinates(latLngQuad: LatLngQuad) { quad = latLngQuad }
}
