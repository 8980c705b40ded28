/*
 * Checks which fares MapsActivity.checkFare accepts or rejects. The test sets inTaxiMode and
 * settingsFromDB directly, calls checkFare with a callback, and reads either the callback's answer
 * or the error alert it shows. Each rejected case presses the alert's button, so the next check
 * reads a fresh dialog.
 */
package io.gallafen.android.client

import android.widget.TextView
import io.gallafen.android.client.activities.MapsActivity
import io.gallafen.android.client.models.Client
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FareRulesTest {
    @Before
    fun setUp() = MapScreen.reset()

    @Test
    fun checkFareBranches() {
        val a = MapScreen.open(Client())
        /** "ok" when checkFare passes the fare, else the message of the alert it shows. */
        fun check(fare: String, taxi: Boolean, allowFreeRide: Boolean? = null): String {
            a.inTaxiMode = taxi
            // settingsFromDB is replaced on every call. A null allowFreeRide leaves the key out
            // entirely.
            MapsActivity.settingsFromDB = HashMap<String, Any>().apply { allowFreeRide?.let { put("allowFreeRide", it) } }
            var passed = false
            a.checkFare(fare) { passed = it }
            Device.idle(2)
            if (passed) return "ok"
            // The message is read before the alert is closed. Closing it keeps MapScreen.dialog()
            // on the newest showing dialog.
            return MapScreen.text(R.id.alert_error_msg_tv).also { MapScreen.click(R.id.alert_invalid_fare_btn) }
        }
        val numbers = "Please use numbers when specifying the fare"
        val over99 = "The specified fare should be greater than 99 dram"
        val zeroOrOver99 = "The specified fare should be 0 or greater than 99 dram"
        val by50 = "The specified fare should be a multiple of 50"
        assertEquals(numbers, check("12a", taxi = false))
        // same way, free rides allowed (the default when the setting is missing)
        assertEquals("ok", check("0", taxi = false))
        // 50 is neither 0 nor above 99. 120 is above 99 but not a multiple of 50.
        assertEquals(zeroOrOver99, check("50", taxi = false))
        assertEquals(by50, check("120", taxi = false, allowFreeRide = true))
        assertEquals("ok", check("150", taxi = false))
        // free rides not allowed, or taxi: no free ride
        assertEquals(over99, check("0", taxi = false, allowFreeRide = false))
        // Taxi mode rejects 0 even with the setting missing.
        assertEquals(over99, check("0", taxi = true))
        assertEquals(by50, check("120", taxi = true))
        assertEquals("ok", check("100", taxi = true))
    }
}
