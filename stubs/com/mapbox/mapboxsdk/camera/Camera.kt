// Stand-in for the Mapbox Maps SDK 9 camera types (CameraPosition, CameraUpdate, CameraUpdateFactory);
// the real SDK is a native renderer that cannot load on the JVM.
package com.mapbox.mapboxsdk.camera

import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapboxMap

/**
 * Where the camera looks. A negative zoom, tilt or bearing (the Builder's default) and a NaN target
 * (no target given to the Builder) mean "keep the current value" when the position is applied.
 */
class CameraPosition(@JvmField val target: LatLng, @JvmField val zoom: Double, @JvmField val tilt: Double, @JvmField val bearing: Double) {

    class Builder {
        private var target: LatLng? = null
        private var zoom = -1.0
        private var tilt = -1.0
        private var bearing = -1.0

        fun target(location: LatLng?): Builder { target = location; return this }
        fun zoom(zoom: Double): Builder { this.zoom = zoom; return this }
        fun tilt(tilt: Double): Builder { this.tilt = tilt; return this }

        fun build() = CameraPosition(target ?: LatLng(Double.NaN, Double.NaN), zoom, tilt, bearing)
    }

    override fun toString() = "Target: $target, Zoom:$zoom, Bearing:$bearing, Tilt:$tilt"

    companion object {
        @JvmField
        val DEFAULT = CameraPosition(LatLng(), 0.0, 0.0, 0.0)
    }
}

/** A camera change, resolved against the map it is applied to. */
interface CameraUpdate {
    fun getCameraPosition(mapboxMap: MapboxMap): CameraPosition?
}

object CameraUpdateFactory {

    /** The camera that shows the whole of bounds inside the view, padding pixels in from each edge. */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int): CameraUpdate = object : CameraUpdate {
        override fun getCameraPosition(mapboxMap: MapboxMap) = mapboxMap.projection.cameraForBounds(bounds, padding)
    }
}
