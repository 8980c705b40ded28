/*
 * Models a geocoded address and compares two addresses by locality: a matching city, or a matching
 * town or village within the same state. The companion reads the initial and final addresses
 * stored on MapsActivity. It polls with a Timer until both are set or a tick limit is reached. It
 * also reports whether the two share a locality.
 */
package io.gallafen.android.client.models

import io.gallafen.android.client.activities.MapsActivity
import io.gallafen.android.client.network.ReverseGeo
import io.gallafen.android.client.utils.Timer

class Address(val house_number: String?, val road: String?, val city: String?, val town: String?, val village: String?, val state: String?, val country: String, val country_code: String) {

    /**
     * Checks city first, then town, then village; a town or village only counts alongside an equal
     * non-null state, and a city mismatch still falls through to the later checks.
     */
    fun equal (to: Address): Boolean {

        to.city?.let {
            if (city == it) {
                return true
            }
        }

        to.town?.let {
            if (to.state != null && town == it && state == to.state) {
                return true
            }
        }

        to.village?.let {
            if (to.state != null && village == it && state == to.state) {
                return true
            }
        }

        return false
    }

    fun inCity (): Boolean {
        if (city != null) {
            return true
        } else if (town != null && state != null) {
            return true
        } else if (village != null && state != null) {
            return true
        }

        return false
    }

    companion object {
        // Polls until both the initial and final addresses are resolved, or gives up after the timeout
        fun waitAndCheckAddressesExist (callback: (Boolean) -> Unit) {
            var counter = 0
            if (MapsActivity.address_i != null && MapsActivity.address_f != null) {
                callback (true)
            } else {
                // lateinit lets the timer's own callback refer to it so it can call stop().
                lateinit var timer: Timer
                timer = Timer {
                    if (!timer.isStopped) {
                        counter++
                        if (MapsActivity.address_i != null && MapsActivity.address_f != null) {
                            timer.stop()
                            callback (true)
                        } else if (counter >= (ReverseGeo.TIMEOUT * 2)) {
                            timer.stop()
                            callback (false)
                        }
                    }
                }
                timer.start()
            }
        }

        fun curentUserCitiesAreSame (): Boolean {
            if (MapsActivity.address_i != null && MapsActivity.address_f != null) {
                if (MapsActivity.address_i!!.equal(MapsActivity.address_f!!)) {
                    return true
                }
            }
            return false
        }
    }

}
