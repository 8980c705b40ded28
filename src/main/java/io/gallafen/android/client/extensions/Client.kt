/*
 * Geometric filters on a client's trip, each comparing it with a driver. One checks whether both
 * trip end points lie near a route polyline, and the other checks whether the trip heads roughly
 * the same way as the driver's. Both return false if anything in the computation throws.
 */
package io.gallafen.android.client.extensions

import com.google.android.gms.maps.model.LatLng as GoogleLatLng
import com.mapbox.mapboxsdk.geometry.LatLng as MapBoxLatLng
import com.google.maps.android.SphericalUtil

import io.gallafen.android.client.models.Client
import io.gallafen.android.client.models.Driver

import taxi.bridge.android.driver.extensions.convertToGoogleLatLng
import taxi.bridge.android.driver.extensions.onThePathWithinTolerance

fun Client.onRoute(path: List<GoogleLatLng>, routeWide: Double): Boolean {
    try {
        val i = MapBoxLatLng(this.latitude_init, this.longitude_init)
        val f = MapBoxLatLng(this.latitude_final, this.longitude_final)
        // Both end points must lie near the path; if only one is near, the result is false.
        val iCond = i.onThePathWithinTolerance(path, routeWide)
        val fCond = f.onThePathWithinTolerance(path, routeWide)
        if (iCond && fCond) {
            return true
        }
    } catch (e: Exception) {
    }
    return false
}

fun Client.hasSomeHeadingAsDriver(driver: Driver): Boolean {
    // Headings that differ by less than 90 degrees count as the same direction.
    val sameDirectionTolerance = 90.0
    try {

        val ClientInit = MapBoxLatLng(this.latitude_init, this.longitude_init)
        val ClientFinal = MapBoxLatLng(this.latitude_final, this.longitude_final)
        val driverInit = MapBoxLatLng(driver.lat_i, driver.lon_i)
        val driverFinal = MapBoxLatLng(driver.lat_f, driver.lon_f)

        val h1 =
            SphericalUtil.computeHeading(
                ClientInit.convertToGoogleLatLng(),
                ClientFinal.convertToGoogleLatLng()
            )
        val h2 =
            SphericalUtil.computeHeading(
                driverInit.convertToGoogleLatLng(),
                driverFinal.convertToGoogleLatLng()
            )

        // computeHeading gives degrees in the range -180 to 180. Example: h1 = 170 and h2 = -170
        // give headingDiff = 340; the wrap check turns that into 20, which is under 90, so the
        // result is true.
        val headingDiff = kotlin.math.abs(h1 - h2)
        // headings wrap around at +/-180 degrees
        if (minOf(headingDiff, 360 - headingDiff) < sameDirectionTolerance) {
            return true
        }
    } catch (e: Exception) {
    }
    return false
}
