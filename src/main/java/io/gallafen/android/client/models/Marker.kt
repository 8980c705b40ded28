/*
 * Draws one icon on the shared map style as a symbol layer fed by a one-point GeoJSON source, and
 * lets callers move, rotate, re-anchor or remove it. The constructor runs three steps in order:
 * register the drawable as a style image, add the layer only if no layer with that id exists, then
 * add the point source. Style calls go through MapsActivity.mMapShared and are skipped when no map
 * or style is set. If the layer id was already taken, layer stays null, so place, move, rotate,
 * setAnchorPoint and remove do nothing.
 */
package io.gallafen.android.client.models

import android.content.Context

import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.style.layers.Layer
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.mapbox.mapboxsdk.utils.BitmapUtils

import io.gallafen.android.client.activities.MapsActivity

class Marker(val drawableRes: Int, val layer_id: String, var image_source_id: String, var latLng: LatLng, context: Context) {
    /**
     * These are the defaults used when the layer is built; setAnchorPoint can replace both later.
     */
    private var iconAnchor = "bottom-left"
    private val iconOffset = arrayOf(-12f, 3f)
    /**
     * The style image name is the resource id as text, so markers with the same drawable register
     * under the same name.
     */
    private val iconImage = drawableRes.toString()
    private var layer: Layer? = null
    private var source: GeoJsonSource? = null

    init {
        addImage(context)
        createLayer()
        place(latLng)
    }

    private fun addImage(context: Context) {
        // The !! throws if the drawable cannot be turned into a bitmap.
        MapsActivity.mMapShared?.style?.addImage(iconImage, BitmapUtils.getDrawableFromRes(context, drawableRes)!!)
    }

    private fun createLayer() {
        // Layer ids must be unique in a style, so an existing layer is left alone and this marker
        // keeps no layer.
        if (null == MapsActivity.mMapShared?.style?.getLayer(layer_id)) {
            layer = SymbolLayer(layer_id, image_source_id).withProperties(
                PropertyFactory.iconSize(.5f),
                PropertyFactory.iconImage(iconImage),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.textAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(true),
                PropertyFactory.iconAnchor(iconAnchor),
                PropertyFactory.iconOffset(iconOffset)
            )
            MapsActivity.mMapShared?.style?.addLayer(layer!!)
        }
    }

    private fun addSource(latLng: LatLng) {
        // Point.fromLngLat takes longitude first, the reverse of LatLng.
        source = GeoJsonSource(image_source_id, Feature.fromGeometry(Point.fromLngLat(latLng.longitude, latLng.latitude)))
        MapsActivity.mMapShared?.style?.addSource(source!!)
    }

    private fun place(latLng: LatLng) {
        if (layer != null) {
            // check if source exists
            source = (MapsActivity.mMapShared?.style?.getSource(image_source_id)) as? GeoJsonSource

            // check for null
            if (source == null) {
                // A source found under the id is kept as it is and not moved to latLng; only a
                // newly added source takes this position.
                addSource(latLng)
                this.latLng = latLng
            }
        }
    }

    fun setAnchorPoint(iconAnchor: String, iconOffset: Array<Float>) {
        layer?.setProperties(
            PropertyFactory.iconAnchor(iconAnchor),
            PropertyFactory.iconOffset(iconOffset)
        )
    }

    /**
     * This works only after place has stored a source. It replaces the source data with a
     * one-feature collection at the new point.
     */
    fun move(to: LatLng) {
        if (layer != null) {
            if (source != null) {
                val point = Point.fromLngLat(to.longitude, to.latitude)
                val features: MutableList<Feature> = ArrayList()
                features.add(Feature.fromGeometry(point))
                source?.setGeoJson(FeatureCollection.fromFeatures(features))
                this.latLng = to
            }
        }
    }

    /**
     * Rotation is a layer property, so it turns every feature drawn by this layer. The source is
     * then reset to the stored latLng.
     */
    fun rotate(angle: Float) {
        if (layer != null) {
            layer?.setProperties(
                PropertyFactory.iconRotate(angle)
            )
            if (source != null) {
                source?.setGeoJson(Feature.fromGeometry(Point.fromLngLat(latLng.longitude, latLng.latitude)))
            }
        }
    }

    /**
     * The layer is removed before the source because the style will not remove a source that a
     * layer still uses.
     */
    fun remove() {
        if (layer != null) {
            MapsActivity.mMapShared?.style?.removeLayer(layer_id)
            MapsActivity.mMapShared?.style?.removeSource(image_source_id)
            layer = null
        }
    }
}
