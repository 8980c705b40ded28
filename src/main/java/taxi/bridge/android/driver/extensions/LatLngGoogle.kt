/*
 * Copies latitude and longitude from a Google LatLng into a Mapbox LatLng.
 */
package taxi.bridge.android.driver.extensions

import com.mapbox.mapboxsdk.geometry.LatLng

fun com.google.android.gms.maps.model.LatLng.convertToMapboxLatLng(): LatLng {
    return LatLng(latitude, longitude)
}
