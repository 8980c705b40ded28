/*
 * Draws a drawable as a raster image stretched over a small lat/lng box on the shared map style,
 * and can show or hide it. The constructor adds a raster layer unless one with that id already
 * exists. place then builds the box from a point and either adds the image source or moves the one
 * already there. When the layer id was taken, layer stays null and place, hide and show do
 * nothing.
 */
package io.gallafen.android.client.models

import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngQuad
import com.mapbox.mapboxsdk.style.layers.Layer
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.RasterLayer
import com.mapbox.mapboxsdk.style.sources.ImageSource

import io.gallafen.android.client.activities.MapsActivity

class MarkerDraw(val drawableRes: Int, val layer_id: String, var image_source_id: String) {
    private var layer: Layer? = null

    init {
        createLayer()
    }

    private fun createLayer() {
        if (null == MapsActivity.mMapShared?.style?.getLayer(layer_id)) {
            layer = RasterLayer(layer_id, image_source_id)
            MapsActivity.mMapShared?.style?.addLayer(layer!!)
        }
    }

    private fun addSource(quad: LatLngQuad) {
        MapsActivity.mMapShared?.style?.addSource(ImageSource(image_source_id, quad, drawableRes))
    }

    /**
     * The box reaches 0.0003 degrees north of the point and 0.000285 degrees east, starting
     * 0.00003 west. For (10.0, 20.0) the top-left corner is (10.0003, 19.99997) and the
     * bottom-right is (10.0, 20.000255).
     */
    fun place(latLng: LatLng) {
        // [0]
        val topLeftCoord = LatLng(latLng.latitude - 0.0 + 0.0003, latLng.longitude - 2.9999999999999997e-05)
        // [1]
        val topRightCoord = LatLng(latLng.latitude - 0.0 + 0.0003, latLng.longitude - 2.9999999999999997e-05 + 0.000285)
        // [2]
        val bottomRightCoord = LatLng(latLng.latitude - 0.0, latLng.longitude - 2.9999999999999997e-05 + 0.000285)
        // [3]
        val bottomLeftCoord = LatLng(latLng.latitude - 0.0, latLng.longitude - 2.9999999999999997e-05)
        // LatLngQuad takes the corners clockwise from top-left.
        val latLngQuad = LatLngQuad(topLeftCoord, topRightCoord, bottomRightCoord, bottomLeftCoord)

        if (layer != null) {
            // check if source exists
            var source = (MapsActivity.mMapShared?.style?.getSource(image_source_id)) as ImageSource?

            // check for null
            if (source == null) {
                addSource(latLngQuad)
            } else {
                source.setCoordinates(latLngQuad)
            }
        }
    }

    /**
     * Hiding keeps the layer and source, so show restores the image at its last box.
     */
    fun hide() {
        layer?.let {
            it.setProperties(
                PropertyFactory.visibility("none")
            )
        }
    }

    fun show() {
        layer?.let {
            it.setProperties(
                PropertyFactory.visibility("visible")
            )
        }
    }
}
