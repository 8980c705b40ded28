/*
 * Filters that decide whether a driver's trip matches the client's request. They read shared state
 * from MapsActivity: its dateFormatter, and the client's selected addresses address_i and
 * address_f. Each time or route check returns false when parsing or decoding throws.
 */
package io.gallafen.android.client.extensions

import com.google.maps.android.PolyUtil

import io.gallafen.android.client.activities.MapsActivity
import io.gallafen.android.client.models.Client
import io.gallafen.android.client.models.Driver

import java.util.Calendar

fun Driver.inPast(): Boolean {
    try {
        val now = Calendar.getInstance().getTime()
        // If the date fails to parse, the exception is caught and the result is false.
        val driverDate = MapsActivity.dateFormatter.parse(this.date)
        if (driverDate.compareTo(now) < 0) {
            return true
        }
    } catch (e: Exception) {
    }
    return false
}

fun Driver.hasValidRoute(): Boolean {
    try {
        // The route is an encoded polyline, and it counts as valid only if it decodes to at least
        // one point.
        if (PolyUtil.decode(this.route).size > 0) {
            return true
        }
    } catch (e: Exception) {
    }
    return false
}

fun Driver.inSameTimeIntervalAs(client: Client, withTolerance: Long): Boolean {
    val now = Calendar.getInstance().getTime().time
    try {
        // The !! throws on a null parse result, and the catch then makes the result false.
        val departureTime = MapsActivity.dateFormatter.parse(this.date)!!.time
        val clientTime = MapsActivity.dateFormatter.parse(client.date)!!.time
        val timeDirectionTolerance = withTolerance      //en milisegundos

        val isPast = now > departureTime

        // Example: tolerance 3600000 ms, driver leaving at 10:00 and client at 10:45. The
        // difference is 2700000, which is within the tolerance, so the result is true if 10:00 has
        // not yet passed.
        if ( ((kotlin.math.abs(departureTime - clientTime) <= timeDirectionTolerance) && !isPast) ) {
            return true
        }
    } catch (e: Exception) {
    }
    return false
}

fun Driver.ifLocationsInClientCities(): Boolean {
    val d_i = this.address_i.createAddressObj()
    val d_f = this.address_f.createAddressObj()
    val address_i = MapsActivity.address_i
    val address_f = MapsActivity.address_f
    if (address_i != null && address_f != null) {
        // Each driver address must equal the client's address at the same end, start to start and
        // finish to finish.
        if (address_i.equal(d_i) && address_f.equal(d_f)) {return true}
    }
    return false
}

fun Driver.ifLocationsInClientCity(): Boolean {

    val d_i = this.address_i.createAddressObj()
    val d_f = this.address_f.createAddressObj()
    val address_i = MapsActivity.address_i
    val address_f = MapsActivity.address_f
    if (address_i != null && address_f != null) {
            // In effect this requires both trips to stay inside one place: each trip's start
            // equals its own end, and the client's start equals the driver's start.
            if (
                    (address_i.equal(address_f) && d_i.equal(d_f))
                    &&
                    (address_i.equal(d_i))
            )
            {return true}
    }
    return false
}
