/*
 * Checks how a client rates the driver once a ride ends, whether the driver finished it live or
 * cancelled it while the app was away. rate answers the rating dialog: the confirm button must
 * stay hidden until an option is clicked, and then it submits. Results are read back as the
 * driver's stored rating, a "<mean> <count>" string that RecalculateDriverRating updates inside a
 * database transaction.
 */
package io.gallafen.android.client

import android.content.Context
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import io.gallafen.android.client.activities.RecalculateDriverRating
import io.gallafen.android.client.globals.Globals
import io.gallafen.android.client.models.Client
import io.gallafen.android.client.views.Alert
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RatingTest {
    @Before
    fun setUp() = MapRun.reset()

    /**
     * Reads the driver uid kept in the local_variables preferences; it is an empty string after a
     * finished ride.
     */
    private fun storedDriverUid() = RuntimeEnvironment.getApplication().getSharedPreferences("local_variables", Context.MODE_PRIVATE)
        .getString(Globals.KEY_CLIENT_DRIVER_UID_IN_DEVICE_STORAGE, null)

    private fun rate(option: Int) {
        val dialog = MapRun.dialog()
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.alert_driver_finished_btn).visibility)
        (dialog.findViewById<RadioGroup>(R.id.alert_driver_finished_rg).getChildAt(option) as RadioButton).performClick()
        MapRun.click(dialog, R.id.alert_driver_finished_btn)
    }

    @Test
    fun driverFinishedTheRide() {
        val activity = MapRun.open(Client(accepted = "true", driver = MapRun.DRIVER, onlyme = "no"), MapRun.driver()).get()
        val style = activity.mMap.style!!
        // The driver's app marks the end of the ride with latitude 0.001.
        MapRun.db("/drivers/${MapRun.DRIVER}/loc_latitude").setValue(0.001)
        Device.idle()
        assertEquals("The driver finished the ride", MapRun.text(MapRun.dialog(), R.id.alert_driver_finished_tv))
        assertEquals("", storedDriverUid())
        // Option 2 scores 1, and "1.0000 1" is that single score as the mean with a count of 1.
        rate(2)
        assertEquals("1.0000 1", MapRun.read("/drivers/${MapRun.DRIVER}/rating"))
        // After rating, the car marker layer is gone, the driver panel is hidden and the new-ride
        // dialog is shown.
        assertNull(style.getLayer(Globals.ID_IMAGE_LAYER_FOR_CAR_MARKER))
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.driver_info_lay).visibility)
        assertEquals("Start a new ride", MapRun.text(MapRun.dialog(), R.id.alert_two_btn_tv))
    }

    /** A ride the driver cancelled while the app was away is rated at the next start. */
    @Test
    fun driverCancelledRideIsRatedAtStart() {
        // The driver uid left on the device is what lets the app rate a ride whose client record
        // no longer names a driver.
        RuntimeEnvironment.getApplication().getSharedPreferences("local_variables", Context.MODE_PRIVATE).edit()
            .putString(Globals.KEY_CLIENT_DRIVER_UID_IN_DEVICE_STORAGE, MapRun.DRIVER).commit()
        MapRun.open(Client(accepted = "canceled", driver = "", onlyme = "no"), MapRun.driver().apply { rating = "4.5000 2" })
        assertEquals("The driver cancelled the ride", MapRun.text(MapRun.dialog(), R.id.alert_driver_finished_tv))
        rate(0)
        // Worked: "4.5000 2" plus option 0's score of 3 gives (4.5 × 2 + 3) / 3 = 4.0 over 3
        // ratings.
        assertEquals("4.0000 3", MapRun.read("/drivers/${MapRun.DRIVER}/rating"))
        assertEquals("Start a new ride", MapRun.text(MapRun.dialog(), R.id.alert_two_btn_tv))
    }

    /** The options score 3, 2, 1; the stored "<mean> <count>" takes each score; a malformed or missing rating stays. */
    @Test
    fun ratingScoresAndTransaction() {
        val activity = MapRun.open(Client(accepted = "canceled")).get()
        val scores = ArrayList<Int>()
        for (option in 0..2) {
            // Each round opens a fresh dialog whose callback records the score of the chosen
            // option.
            Alert.alertDriverFinished(activity, "rate") { scores.add(it) }
            rate(option)
        }
        assertEquals(listOf(3, 2, 1), scores)

        // Worked: "2.5000 4" with a score of 1 gives (2.5 × 4 + 1) / 5 = 2.2 over 5. A value that
        // is not "<mean> <count>", or a missing node, is left as it is.
        for ((stored, expected) in listOf("2.5000 4" to "2.2000 5", "good" to "good", "4.0" to "4.0", null to null)) {
            MapRun.db("/drivers/d/rating").setValue(stored)
            MapRun.db("/drivers/d/rating").runTransaction(RecalculateDriverRating(1))
            // The stored value, as text, names the failing case in the assertion message.
            assertEquals(stored.toString(), expected, MapRun.read("/drivers/d/rating"))
        }
    }
}
