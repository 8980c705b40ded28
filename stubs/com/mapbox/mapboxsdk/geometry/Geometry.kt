// Stand-in for the Mapbox Maps SDK 9 geometry types (LatLng, LatLngBounds, LatLngQuad); the real SDK
// is a native renderer that cannot load on the JVM.
package com.mapbox.mapboxsdk.geometry

/** A point in degrees. */
data class LatLng(var latitude: Double = 0.0, var longitude: Double = 0.0)

/** A latitude/longitude rectangle. */
class LatLngBounds(val latNorth: Double, val lonEast: Double, val latSouth: Double, val lonWest: Double) {

    class Builder {
        private val latLngList = ArrayList<LatLng>()

        fun include(latLng: LatLng): Builder {
            latLngList.add(latLng)
            return this
        }

        /** As in the real SDK, fewer than two included points cannot make bounds. */
        fun build(): LatLngBounds {
            if (latLngList.size < 2) throw IllegalStateException("Cannot create a LatLngBounds from ${latLngList.size} items")
            return LatLngBounds(
                latLngList.maxOf { it.latitude }, latLngList.maxOf { it.longitude },
                latLngList.minOf { it.latitude }, latLngList.minOf { it.longitude })
        }
    }

    override fun toString() = "N:$latNorth; E:$lonEast; S:$latSouth; W:$lonWest"
}

/** Four corners that an image source is stretched over. */
class LatLngQuad(val topLeft: LatLng, val topRight: LatLng, val bottomRight: LatLng, val bottomLeft: LatLng) {
    override fun toString() = "LatLngQuad[$topLeft, $topRight, $bottomRight, $bottomLeft]"
}
