/*
 * Tests the client's replies to pushes from a driver. push() writes a Push under
 * /pushes/<uid>/push1 as the driver app sends it, with the notification key text from resources,
 * then runs two seconds so the screen reacts. One test offers a higher fare to a same-way driver
 * and checks the minimum fare, the saved record and the push sent back to the driver. The other
 * checks a taxi request's Deny dialog and the status texts later pushes set.
 */
package io.gallafen.android.client

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.database.FirebaseDatabase
import io.gallafen.android.client.models.Push
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfferFareTest {
    @Before
    fun setUp() = Ride.reset()

    /** A push as the driver app sends it to this client. */
    private fun push(key: Int) {
        // Always from d1 as "driver", and always at push1, so a later push overwrites the earlier
        // one.
        FirebaseDatabase.getInstance().getReference("/pushes/${Ride.uid}/push1").setValue(Push(Ride.str(key), "d1", "driver"))
        Ride.run(2)
    }

    /** The client answers a driver's request with a higher fare; it is saved and pushed to the driver. */
    @Test
    fun offerNewFareToDriver() {
        // d1 starts at tomorrow 12:00, since date(120) rolls the minutes into the hour, and asks
        // 1500.
        Ride.driver("d1", Ride.abovyan, Ride.gyumri, Ride.date(120), 1500, Ride.YEREVAN, Ride.GYUMRI)
        Ride.open(Ride.client(Ride.abovyan, Ride.gyumri, "sr", Ride.date(0), 1000))
        push(R.string.notification__driver_sent_accept_request_key)
        assertEquals(Ride.str(R.string.DRIVER_REQUEST_Ride_starts_at_XXX_Fare_will_be_YYY_dram, Ride.date(120), 1500), Ride.offerText())
        Ride.click(R.id.alert_accept_offer_next_offer_btn)

        val offer = Ride.dialog()
        offer.findViewById<EditText>(R.id.alert_offer_et_fare).setText("900")
        Ride.click(R.id.alert_offer_submit_btn)
        // 900 is below the ride's current fare of 1000, so it is rejected.
        assertEquals(Ride.str(R.string.Specified_fare_cannot_be_less_than_XXX_dram, 1000),
            Ride.dialog().findViewById<TextView>(R.id.alert_error_msg_tv).text.toString())
        Ride.click(R.id.alert_invalid_fare_btn)
        offer.findViewById<EditText>(R.id.alert_offer_et_fare).setText("1200")
        // The offer dialog is pressed directly: Ride.click would check the latest dialog, the
        // error alert just closed, and fail.
        offer.findViewById<View>(R.id.alert_offer_submit_btn).performClick()
        Ride.run(2)

        val client = Ride.db("/clients/${Ride.uid}") as Map<*, *>
        // The database returns whole numbers as Long, hence 1200L. The saved date becomes the
        // driver's date(120).
        assertEquals(listOf(1200L, Ride.date(120), "sr", "false"), listOf(client["cost"], client["date"], client["onlyme"], client["accepted"]))
        // The reply is pushed to d1 under the same key, and this client's own push is removed once
        // handled.
        assertEquals(mapOf("notification_id" to "notification__client_responded_to_your_offer", "push_from" to Ride.uid, "pusher_type" to "client"),
            Ride.db("/pushes/d1/push1"))
        assertEquals(null, Ride.db("/pushes/${Ride.uid}"))
    }

    /** A driver's request for a scheduled taxi opens the offer dialog with Deny; status pushes update the text. */
    @Test
    fun pushesFromDriver() {
        // Taxi ride at the client's fare of 2000; the driver's own fare is 0.
        Ride.driver("d1", Ride.abovyan, Ride.komitas, Ride.date(0), 0, Ride.YEREVAN, Ride.YEREVAN_2)
        val activity = Ride.open(Ride.client(Ride.abovyan, Ride.komitas, "taxi", Ride.date(0), 2000))
        push(R.string.notification__driver_sent_accept_request_key)

        assertEquals(Ride.str(R.string.DRIVER_REQUEST_Ride_starts_at_XXX_Fare_is_YYY_dram, Ride.date(0), 2000), Ride.offerText())
        // For a taxi request the offer button is hidden and the next button reads DENY. Denying
        // clears the push.
        assertEquals(View.GONE, Ride.dialog().findViewById<View>(R.id.alert_accept_offer_next_offer_btn).visibility)
        assertEquals(Ride.str(R.string.DENY), Ride.dialog().findViewById<Button>(R.id.alert_accept_offer_next_next_btn).text.toString())
        Ride.click(R.id.alert_accept_offer_next_next_btn)
        assertEquals(null, Ride.db("/pushes/${Ride.uid}"))

        val status = activity.findViewById<TextView>(R.id.driver_info_time)
        // Each status push replaces the driver_info_time text with that notification's message.
        push(R.string.notification__driver_is_in_the_place_key)
        assertEquals(Ride.str(R.string.notification__driver_is_in_the_place), status.text.toString())
        push(R.string.notification__ride_has_been_started_key)
        assertEquals(Ride.str(R.string.notification__ride_has_been_started), status.text.toString())
    }
}
