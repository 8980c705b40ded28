/*
 * Camera helpers for a MapboxMap: one animates the camera to fit a region, the other jumps
 * straight to a position.
 */
package io.gallafen.android.client.extensions

import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapboxMap

fun MapboxMap.moveCameraToRegion(northEast: LatLng, southWest: LatLng){
    val latLngBounds = LatLngBounds.Builder()
        .include(northEast)
        .include(southWest)
        .build()

    // Pads the fitted bounds by 50 pixels and animates the move over 3000 ms.
    this.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 50), 3000)
}
fun MapboxMap.moveCameraTo(latLon: LatLng, zoom: Double, tilt: Double){

    val cameraPosition = CameraPosition.Builder()
        .target(latLon)
        .zoom(zoom)
        .tilt(tilt)
        .build()

    // Applies the position at once, with no animation.
    this.setCameraPosition(cameraPosition)
}
