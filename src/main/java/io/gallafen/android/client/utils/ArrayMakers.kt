package io.gallafen.android.client.utils

import android.content.Context
import android.location.Location
import android.util.Log

import com.google.firebase.database.DataSnapshot
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap

import io.gallafen.android.client.activities.MapsActivity
import io.gallafen.android.client.extensions.ifLocationsInClientCities
import io.gallafen.android.client.models.Address
import io.gallafen.android.client.models.Driver
import io.gallafen.android.client.models.UidDriver

/**
 * Rebuilds MapsActivity.uidDrivers from a driver snapshot. A driver is kept only if it is near the
 * client's ride, is in SR mode and has a free seat.
 */
class ArrayMakers(val mContext: Context) {

    private val TAG = "ArrayMakers"

    private var counter = 0

    fun makeUidDriverFromDictionaryAndAddToArray(context: Context, dataSnapshot: DataSnapshot, callback: (Boolean) -> Unit) {

        // Reset so completion counting starts fresh for this snapshot. The counter belongs to the
        // instance, not to the call.
        this.counter = 0

        // The list is rebuilt from scratch on every snapshot, so drivers from an earlier snapshot
        // never linger.
        MapsActivity.uidDrivers.clear()

        // Only children with a driver value and a key are asked, so only they are awaited.
        val answers = dataSnapshot.children.count { it.key != null && it.getValue(Driver::class.java) != null }

        for (driverSnapshot: DataSnapshot in dataSnapshot.children) {

            // getting values
            val driver = driverSnapshot.getValue(Driver::class.java) ?: continue
            val uid = driverSnapshot.key ?: continue

            // isDriverNear answers through a callback, possibly after this loop has finished, so
            // answers are counted rather than awaited.
            isDriverNear(context, driver) { isNearDriver: Boolean ->

                this.counter++

                if (isNearDriver) {

                    // driver is close, check for rideMode and hasFreeSeat
                    if (driver.inSRMode() && driver.hasFreeSeat()) {

                        // add UidDriver to array
                        val uidDriver = UidDriver(uid, driver)
                        MapsActivity.uidDrivers.add(uidDriver)
                    }
                } else {
                    Log.d(TAG, "driver doesn't added to array because is far OR i&f coords are in diff cities than client's i&f coords")
                }

                // Fires once, when every usable child has answered. With no usable child the
                // callback is never made.
                if (this.counter == answers) {
                    callback(true)
                }
            }
        }
    }

    private fun hasFreeSeat(driver: Driver): Boolean {
        return try {
            val elements = driver.seats.split(" ")
            val seatsMax = elements[0].toInt()
            val seatsReserved = elements[1].toInt()

            seatsReserved < seatsMax && seatsReserved != -1 // return comparing result
        } catch (exp: Exception) {
            false
        }
    }

    /**
     * Near means both addresses exist and then one of two things holds. If the client's cities
     * match, the map test must pass. Otherwise the driver's ride must lie in the client's cities.
     */
    private fun isDriverNear(context: Context, driver: Driver, callback: (Boolean) -> Unit) {


        Address.waitAndCheckAddressesExist { bothExist ->
            if (bothExist) {
                if (Address.curentUserCitiesAreSame()) {
                    // all ok, check for near on map
                    if (isDriverNearAtSameCity(driver)) {

                        callback(true)

                    } else {
                        callback(false)
                    }
                } else {
                    callback(driver.ifLocationsInClientCities())
                }
            } else {
                callback(false)
            }
        }
    }

    private fun isDriverNearAtSameCity(driver: Driver): Boolean {

        // checking to see if mMap is correctly binded

        if (MapsActivity.markerInit == null || MapsActivity.markerFinal == null || MapsActivity.mMapShared == null)
            // Without both markers and the map there is no client ride to compare against, so the
            // driver counts as not near.
            return false
        if (MapsActivity.markerInit?.latLng == null || MapsActivity.markerFinal?.latLng == null)
            return false

        val mMap: MapboxMap = MapsActivity.mMapShared!!

        // nullCheck and setting 'maxDist' (max expected distance from client to driver)
        var maxDist: Float = 0f

        // Read as a Long in metres. A missing value or any other type falls back to 500.
        if (MapsActivity.settingsFromDB["ClientAPP_NearToDriverDistanceSR"] is Long) {
            maxDist = (MapsActivity.settingsFromDB["ClientAPP_NearToDriverDistanceSR"] as Long).toFloat()
        } else {
            System.out.print("my: Error: dict has no value for key, used default value of maxDist = 500.0")
            maxDist = 500f
        }

        // values of driver
        val di_lat = driver.lat_i
        val di_lon = driver.lon_i
        val df_lat = driver.lat_f
        val df_lon = driver.lon_f

        // if directions are different (dot product of direction vectors is not positive), the driver is not near

        // calculating the direction of movement
        val _di = LatLng(di_lat, di_lon)
        val _df = LatLng(df_lat, df_lon)

        // Directions are compared in screen pixels. The test below is the dot product
        // (cf-ci)·(df-di) > 0. For example, client (10,0) and driver (5,5) give 50, which counts
        // as the same way. Driver (-5,1) gives -50 and is rejected. A perpendicular ride gives 0
        // and is also rejected.
        val di = mMap.projection
                .toScreenLocation(_di)
        val df = mMap.projection
                .toScreenLocation(_df)

        // client's i and f marker on map
        val ci = mMap.projection
                .toScreenLocation(MapsActivity.markerInit?.latLng!!)
        val cf = mMap.projection
                .toScreenLocation(MapsActivity.markerFinal?.latLng!!)

        // test if rides are "same directional"
        if ((cf.x - ci.x) * (df.x - di.x) > -((cf.y - ci.y) * (df.y - di.y))) {
            // if driver is within maxDist from client according to client ride instructions on map, add as available
            val di_l = Location("di")
            val df_l = Location("df")
            val ci_l = Location("ci")
            val cf_l = Location("cf")

            // Location.distanceTo gives metres on the earth, which is what maxDist is measured in.
            di_l.latitude = di_lat
            di_l.longitude = di_lon
            df_l.latitude = df_lat
            df_l.longitude = df_lon

            ci_l.latitude = MapsActivity.markerInit!!.latLng?.latitude!!
            ci_l.longitude = MapsActivity.markerInit!!.latLng?.longitude!!
            cf_l.latitude = MapsActivity.markerFinal!!.latLng?.latitude!!
            cf_l.longitude = MapsActivity.markerFinal!!.latLng?.longitude!!

            // driver's i&f to client's i&f distances
            val dist_di_and_ci = ci_l.distanceTo(di_l)
            val dist_df_and_cf = cf_l.distanceTo(df_l)

            Log.d(TAG, "dists between driver i,f and client i, f are $dist_di_and_ci, $dist_df_and_cf")

            // Both ends must be strictly within maxDist. For example, with 500, a start 300 m away
            // and an end 520 m away rejects the driver.
            if (dist_di_and_ci < maxDist && dist_df_and_cf < maxDist) {
                return true // driver is near
            }
        }

        return false // driver is not near
    }

}
