/*
 * Filters, splits and orders lists of Driver when matching drivers to a client. Filter functions
 * copy the matching drivers into a new list and leave the receiver unchanged. Split functions
 * return a Pair of (matching, rest). Each sort pairs every driver with a numeric key in DistDriver
 * or TimestampDriver, sorts by that wrapper's natural order, then unwraps, silently dropping any
 * driver whose key cannot be computed. Only removeDrivers and removeDriver change the receiver
 * itself.
 */
package io.gallafen.android.client.extensions

import com.google.maps.android.PolyUtil
import com.google.maps.android.SphericalUtil
import com.mapbox.mapboxsdk.geometry.LatLng
import io.gallafen.android.client.activities.MapsActivity
import io.gallafen.android.client.models.Client
import io.gallafen.android.client.models.DistDriver
import io.gallafen.android.client.models.Driver
import io.gallafen.android.client.models.TimestampDriver
import kotlin.math.abs
import taxi.bridge.android.driver.extensions.convertToGoogleLatLng
import taxi.bridge.android.driver.extensions.getClosestPointAndDistanceFrom

fun ArrayList<Driver>.filterDriversInTaxiMode(): ArrayList<Driver>{

    val inTaxiModeDrivers = ArrayList<Driver>()

    forEach {
        if(it.inTaxiMode()){
            inTaxiModeDrivers.add(it)
        }
    }

    return inTaxiModeDrivers
}

fun ArrayList<Driver>.filterDriversInSameWayMode(): ArrayList<Driver>{

    val inSameWayModeDrivers = ArrayList<Driver>()

    forEach {
        if(it.inSameWayMode()){
            inSameWayModeDrivers.add(it)
        }
    }

    return inSameWayModeDrivers
}

fun ArrayList<Driver>.filterDriversInNormalMode(): ArrayList<Driver>{

    val inNormalModeDrivers = ArrayList<Driver>()

    forEach {
        if(it.inNormalMode()){
            inNormalModeDrivers.add(it)
        }
    }

    return inNormalModeDrivers
}

/**
 * Unlike the other mode filters, this one also drops drivers for which inPast() is true.
 */
fun ArrayList<Driver>.filterDriversInSRMode(): ArrayList<Driver>{

    val inSRModeDrivers = ArrayList<Driver>()

    forEach {
        if(it.inSRMode()){
            if(!it.inPast()){
                inSRModeDrivers.add(it)
            }
        }
    }

    return inSRModeDrivers
}

/**
 * Returns (near, far) by SphericalUtil distance in meters from origin to each driver's
 * lat_i/lon_i. With maxDistance 500, a driver 499.7 m away is near and one 500.2 m away is far.
 * Both lists keep the sorted DistDriver order.
 */
fun ArrayList<Driver>.sortByDistance(origin: LatLng, maxDistance: Long): Pair<ArrayList<Driver>, ArrayList<Driver>>{

    val distDrivers = ArrayList<DistDriver>()
    val filteredDrivers = ArrayList<Driver>()
    val farDrivers = ArrayList<Driver>()

    forEach {
        val lat = it.lat_i
        val lon = it.lon_i
        val location = LatLng(lat, lon)
        val dist = SphericalUtil.computeDistanceBetween(origin.convertToGoogleLatLng(), location.convertToGoogleLatLng())

        distDrivers.add(DistDriver(dist, it))
    }

    distDrivers.sort()

    distDrivers.forEach {
        if(it.dist <= maxDistance){
            filteredDrivers.add(it.driver)
        }else{
            farDrivers.add(it.driver)
        }
    }

    return Pair(filteredDrivers, farDrivers)
}

/**
 * Keys on the instant parsed from each driver's date by the shared MapsActivity.dateFormatter. A
 * driver whose date fails to parse is left out, so the result can be shorter than the receiver.
 */
fun ArrayList<Driver>.sortByTime(): ArrayList<Driver>{

    val timeDrivers = ArrayList<TimestampDriver>()
    val sortedDrivers = ArrayList<Driver>()

    forEach {
        try {
            val timestamp = MapsActivity.dateFormatter.parse(it.date).time
            timeDrivers.add(TimestampDriver(timestamp, it))
        }catch (e: Exception){}
    }

    timeDrivers.sort()

    timeDrivers.forEach {
        sortedDrivers.add(it.driver)
    }

    return sortedDrivers
}

/**
 * Keys on the absolute gap in milliseconds from the reference driver's date, so drivers 10 minutes
 * before and 10 minutes after both get 600000. The reference date is parsed inside the loop, so if
 * it fails to parse, every driver is dropped.
 */
fun ArrayList<Driver>.sortByTimeDiffFrom(driver: Driver): ArrayList<Driver>{

    val timeDiffDrivers = ArrayList<TimestampDriver>()
    val sortedDrivers = ArrayList<Driver>()

    forEach {
        try {
            val timestamp = MapsActivity.dateFormatter.parse(it.date).time
            val timestampDiff = timestamp - MapsActivity.dateFormatter.parse(driver.date).time
            val timestampAbsDiff = abs(timestampDiff)
            timeDiffDrivers.add(TimestampDriver(timestampAbsDiff, it))
        }catch (e: Exception){}
    }

    timeDiffDrivers.sort()

    timeDiffDrivers.forEach {
        sortedDrivers.add(it.driver)
    }

    return sortedDrivers
}

/**
 * Every driver lands in exactly one of the two lists, decided by inSameTimeIntervalAs with the
 * given tolerance.
 */
fun ArrayList<Driver>.filterInSameTimeIntervalsAs(client: Client, withTolerance: Long): Pair<ArrayList<Driver>, ArrayList<Driver>>{

    val sameTimeDrivers = ArrayList<Driver>()
    val farTimeDrivers = ArrayList<Driver>()

    forEach {
        if(it.inSameTimeIntervalAs(client, withTolerance)){
            sameTimeDrivers.add(it)
        }else{
            farTimeDrivers.add(it)
        }
    }

    return Pair(sameTimeDrivers, farTimeDrivers)
}

/**
 * Drivers failing hasSomeHeadingAsDriver, or whose route fails to decode, go into neither list.
 * The rest are split by client.onRoute against the decoded path with width wide.
 */
fun ArrayList<Driver>.filterWhosePathsNearInSameDirectionAs(client: Client, wide: Double): Pair<ArrayList<Driver>, ArrayList<Driver>>{
    val samePathsDrivers = ArrayList<Driver>()
    val differentPathsDrivers = ArrayList<Driver>()

    forEach {
        try{
            val driverPath = PolyUtil.decode(it.route)

            if(client.hasSomeHeadingAsDriver(it)){
                if(client.onRoute(driverPath, wide)){
                    samePathsDrivers.add(it)
                }else{
                    differentPathsDrivers.add(it)
                }
            }
        }catch (e: Exception){}
    }

    return Pair(samePathsDrivers, differentPathsDrivers)
}

/**
 * Keys on the mean distance from the client's start and end points to the decoded route, so 200
 * and 600 give 400. Drivers whose route fails to decode, or with a null closest-point result, are
 * dropped.
 */
fun ArrayList<Driver>.sortByMeanDistanceTo(client: Client): ArrayList<Driver>{
    val distDrivers = ArrayList<DistDriver>()
    val drivers = ArrayList<Driver>()

    val clientInit = LatLng(client.latitude_init, client.longitude_init)
    val clientFinal = LatLng(client.latitude_final, client.longitude_final)

    forEach {
        try {
            val driverPath = PolyUtil.decode(it.route)
            val init = clientInit.getClosestPointAndDistanceFrom(driverPath)
            val final = clientFinal.getClosestPointAndDistanceFrom(driverPath)

            if(init != null && final != null) {
                val dist = (final.second + init.second) / 2.0
                distDrivers.add(DistDriver(dist, it))
            }
        }catch (e: Exception){}
    }

    distDrivers.sort()

    distDrivers.forEach {
        drivers.add(it.driver)
    }

    return drivers
}

/**
 * Mutates the receiver by removing the first element equal to each given driver; drivers not
 * present are ignored.
 */
fun ArrayList<Driver>.removeDrivers(drivers: ArrayList<Driver>){
    drivers.forEach {
        remove(it)
    }
}

/**
 * Removes only the first driver whose id equals uid; an empty list or no match leaves the receiver
 * unchanged.
 */
fun ArrayList<Driver>.removeDriver(uid: String){
    var driverIndex: Int? = null
    val last = size - 1

    if(last >= 0){
        for(i in 0..last){
            if(get(i).id == uid){
                driverIndex = i
                break
            }
        }
    }

    if(driverIndex != null) {
        removeAt(driverIndex)
    }
}

fun ArrayList<Driver>.filterDriversInClientCities(): ArrayList<Driver>{

    val driversInClientCities = ArrayList<Driver>()

    forEach {
        if(it.ifLocationsInClientCities()){
            driversInClientCities.add(it)
        }
    }

    return driversInClientCities
}

fun ArrayList<Driver>.filterDriversInClientCity(): ArrayList<Driver>{

    val driversInClientCity = ArrayList<Driver>()

    forEach {
        if(it.ifLocationsInClientCity()){
            driversInClientCity.add(it)
        }
    }

    return driversInClientCity
}

/**
 * Reuses DistDriver with sch_fare converted to Double as the key, so fares follow the same
 * ordering as distances.
 */
fun ArrayList<Driver>.sortByCost(): ArrayList<Driver>{

    val costDrivers = ArrayList<DistDriver>()
    val sortedDrivers = ArrayList<Driver>()

    forEach {
        val cost = it.sch_fare
        costDrivers.add(DistDriver(cost.toDouble(), it))
    }

    costDrivers.sort()

    costDrivers.forEach {
        sortedDrivers.add(it.driver)
    }

    return sortedDrivers
}
