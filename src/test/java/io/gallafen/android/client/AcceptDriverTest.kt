/*
 * Robolectric tests of how the map screen reacts when driver and client records change in the
 * database. Each test resets Ride, then seeds drivers and a client through it and opens the
 * screen. It then writes updates with write and checks the shown dialog texts, view visibility,
 * map state and the records the app wrote back.
 */
package io.gallafen.android.client

import android.view.View
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.database.FirebaseDatabase
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import io.gallafen.android.client.activities.MapsActivity
import io.gallafen.android.client.globals.Globals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AcceptDriverTest {
    @Before
    fun setUp() = Ride.reset()

    /**
     * updateChildren merges only the given keys, so other fields of the record keep their seeded
     * values. Ride.run follows every write.
     */
    private fun write(path: String, vararg values: Pair<String, Any>) {
        FirebaseDatabase.getInstance().getReference(path).updateChildren(mapOf(*values))
        Ride.run()
    }

    /** A driver whose last seat went meanwhile leads to the next one, who is accepted. */
    @Test
    fun acceptDriver() {
        // d1 starts at date(3) asking 1500, and d2 starts at date(8) asking 1200, while the client
        // asked 1000 for date(0).
        Ride.driver("d1", Ride.abovyan, Ride.gyumri, Ride.date(3), 1500, Ride.YEREVAN, Ride.GYUMRI)
        Ride.driver("d2", Ride.abovyan, Ride.gyumri, Ride.date(8), 1200, Ride.YEREVAN, Ride.GYUMRI)
        Ride.open(Ride.client(Ride.abovyan, Ride.gyumri, "sr", Ride.date(0), 1000))
        // After this write, accepting d1 must end in Driver_has_no_more_seats instead of an
        // accepted ride.
        write("/drivers/d1", "seats" to "4 4")

        Ride.click(R.id.alert_accept_offer_next_accept_btn)
        assertEquals(Ride.str(R.string.Driver_has_no_more_seats), Ride.dialog().findViewById<TextView>(R.id.alert_title_tv).text.toString())
        Ride.click(R.id.alert_title_btn)
        // Dismissing that alert moves on to d2, whose offer text carries its date(8) start and its
        // 1200 fare.
        assertEquals(Ride.str(R.string.Driver_starts_at_XXX_and_asks_YYY_dram, Ride.date(8), 1200), Ride.offerText())
        Ride.click(R.id.alert_accept_offer_next_accept_btn)
        Ride.run()

        val client = Ride.db("/clients/${Ride.uid}") as Map<*, *>
        // The accepted ride takes d2's fare and date, not the client's 1000 and date(0). Cost
        // reads back as a Long, 1200L.
        assertEquals(listOf("true", "d2", 1200L, Ride.date(8)), listOf(client["accepted"], client["driver"], client["cost"], client["date"]))
        assertEquals("4 2", Ride.db("/drivers/d2/seats"))
        assertEquals("0 1200", Ride.db("/drivers/d2/fare"))
        assertEquals(mapOf("notification_id" to "notification__client_accepted_the_ride", "push_from" to Ride.uid, "pusher_type" to "client"),
            Ride.db("/pushes/d2/push1"))
    }

    /** A seats value the app cannot read ends the accept with a coded message; OK clears the scene. */
    @Test
    fun failedSeatFetchShowsCodedMessage() {
        Ride.driver("d1", Ride.abovyan, Ride.gyumri, Ride.date(3), 1500, Ride.YEREVAN, Ride.GYUMRI)
        val activity = Ride.open(Ride.client(Ride.abovyan, Ride.gyumri, "sr", Ride.date(0), 1000))
        // A seats value the app cannot read makes the accept fail with code 231.
        write("/drivers/d1", "seats" to "full")

        Ride.click(R.id.alert_accept_offer_next_accept_btn)
        assertEquals(Ride.str(R.string.Failed_to_execute_request_Please_try_again_code_XXX, 231),
            Ride.dialog().findViewById<TextView>(R.id.alert_title_tv).text.toString())
        Ride.click(R.id.alert_title_btn)
        // After OK the addresses panel is gone and the marker button is visible again.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.addresses).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btn_marker).visibility)
    }

    /** The driver accepts a taxi order; his car is shown and follows him, with his info and arrival estimate. */
    @Test
    fun driverAcceptsAndIsShownOnMap() {
        // d1 stands at 40.1962, 44.5126 with an empty date, fare and cities, as a taxi order needs
        // none.
        Ride.driver("d1", Ride.abovyan, LatLng(0.001, 0.001), "", 0, "", "", at = LatLng(40.1962, 44.5126))
        val activity = Ride.open(Ride.client(Ride.abovyan, Ride.komitas, "taxi", "", 0, addrI = Ride.YEREVAN, addrF = Ride.YEREVAN_2))
        write("/clients/${Ride.uid}", "driver" to "d1", "accepted" to "true")

        val shown = Ride.shown()
        // The shown text is the assertion message, so a failure prints everything that was on
        // screen.
        assertTrue(shown, shown.contains(Ride.str(R.string.Driver_arrives_in_XXX_mins, "6 - 9")))
        assertTrue(shown, shown.contains("white Opel Astra, d1AA001\nAram Petrosyan, +37499000000"))
        assertTrue(shown, shown.contains(Ride.str(R.string.CALL)))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.driver_info_lay).visibility)
        assertEquals(" d1AA001", activity.findViewById<TextView>(R.id.driver_info_car_number).text.toString())
        assertEquals(" 6 - 9 ${Ride.str(R.string.min)}", activity.findViewById<TextView>(R.id.driver_info_time).text.toString())

        // Moving d1 to latitude 40.1777 must move the car source and shorten the estimate from 6 -
        // 9 to 1 - 2 minutes.
        write("/drivers/d1", "loc_latitude" to 40.1777, "loc_longitude" to 44.5126)
        val car = activity.mMap.style!!.getSource(Globals.ID_IMAGE_SOURCE_FOR_CAR_MARKER) as GeoJsonSource
        // GeoJSON points are longitude first, so 44.5126 comes before 40.1777.
        assertEquals(Point.fromLngLat(44.5126, 40.1777), car.features[0].geometry())
        assertEquals(" 1 - 2 ${Ride.str(R.string.min)}", activity.findViewById<TextView>(R.id.driver_info_time).text.toString())
        // With a known driver location, the tap moves the camera there; latitude is compared
        // within 1e-9.
        activity.findViewById<View>(R.id.btn_driver_location).performClick()
        assertEquals(40.1777, activity.mMap.cameraPosition.target.latitude, 1e-9)
    }

    /** Only the living map screen answers a driver: a recreated screen's listeners are gone with it. */
    @Test
    fun recreatedScreenAnswersDriverOnce() {
        Ride.driver("d1", Ride.abovyan, LatLng(0.001, 0.001), "", 0, "", "", at = LatLng(40.1962, 44.5126))
        // The screen is recreated before the driver answers, so both the first instance and the
        // new one exist when the write arrives.
        Ride.open(Ride.client(Ride.abovyan, Ride.komitas, "taxi", "", 0, addrI = Ride.YEREVAN, addrF = Ride.YEREVAN_2)).recreate()
        Ride.run()
        write("/clients/${Ride.uid}", "driver" to "d1", "accepted" to "true")

        // Only dialogs still showing and containing the CALL label are counted; exactly one means
        // a single screen reacted.
        val driverInfo = ShadowDialog.getShownDialogs().filter { it.isShowing && Ride.texts(it.window!!.decorView).contains(Ride.str(R.string.CALL)) }
        assertEquals(1, driverInfo.size)
    }

    /** The driver's "denied" offers offer again / next / accept; an answer naming a missing driver is code 215. */
    @Test
    fun driverDeniesOrIsMissing() {
        Ride.driver("d1", Ride.abovyan, Ride.gyumri, Ride.date(120), 1500, Ride.YEREVAN, Ride.GYUMRI)
        Ride.open(Ride.client(Ride.abovyan, Ride.gyumri, "sr", Ride.date(0), 1000))
        write("/clients/${Ride.uid}", "driver" to "d1", "accepted" to "denied")

        // The offer-again message names the client's own 1000, and the accept option names the
        // driver's 1500.
        assertEquals(Ride.str(R.string.Please_offer_a_fare_more_than_XXX_dram, 1000),
            Ride.dialog().findViewById<TextView>(R.id.alert_offer_again_next_accept_msg1).text.toString())
        assertEquals(Ride.str(R.string.OR_Accept_driver_XXX_dram_offer, 1500),
            Ride.dialog().findViewById<TextView>(R.id.alert_offer_again_next_accept_msg2).text.toString())
        Ride.click(R.id.alert_offer_again_next_offer_btn_next)
        // Next sets accepted back to "false" and clears the driver on the client record.
        assertEquals(listOf("false", ""), listOf(Ride.db("/clients/${Ride.uid}/accepted"), Ride.db("/clients/${Ride.uid}/driver")))

        // No driver record exists for ghost, so the accepted answer must show code 215.
        write("/clients/${Ride.uid}", "driver" to "ghost", "accepted" to "true")
        assertTrue(Ride.shown().contains(Ride.str(R.string.Critical_issue_Please_restart_the_app_and_try_again_code_XXX, 215)))
    }
}
