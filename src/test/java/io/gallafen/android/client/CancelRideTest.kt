/*
 * MapRun opens the map screen for a client whose database record already names an accepted driver.
 * CancelRideTest then drives the dialogs that follow: calling the driver, cancelling with the seat
 * and fare refund, retrying offline, and closing the app on failure. Each test begins with
 * Device.newProcess() through MapRun.reset(). MapRun.open writes the records before the activity
 * is set up, so the screen finds the accepted ride while starting. Dialogs are found through
 * ShadowDialog, and clicks are followed by Device.idle so database callbacks run before the
 * assertions.
 */
package io.gallafen.android.client

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import io.gallafen.android.client.activities.MapsActivity
import io.gallafen.android.client.globals.Globals
import io.gallafen.android.client.models.Client
import io.gallafen.android.client.models.Driver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** The map screen opened for a signed-in client whose record (and driver's) the database holds. */
internal object MapRun {
    /**
     * Id under /drivers that both the driver record and the client's driver field point to.
     */
    const val DRIVER = "driver1"

    fun reset() = Device.newProcess()

    /**
     * Defaults are seats 4 2 and fare 00:00:0 1500; tests pass their own values to trace the
     * refunds.
     */
    fun driver(seats: String = "4 2", fare: String = "00:00:0 1500") = Driver().apply {
        first_name = "Aram"; last_name = "Petrosyan"; phone = "+37491123456"; car_mark = "Opel"
        car_number = "35 OS 350"; this.seats = seats; this.fare = fare
        loc_latitude = 40.1800; loc_longitude = 44.5100; id = DRIVER
    }

    /**
     * Signs in, stores the client under that uid and optionally the driver, grants location, then
     * runs the activity through setup. Without a driver the accepted driver's record is missing,
     * which closeAppAlertCancelsAndCloses relies on.
     */
    fun open(client: Client, driver: Driver? = null): ActivityController<MapsActivity> {
        // The sign-in task's result is read at once, so the task must already be complete here.
        val uid = FirebaseAuth.getInstance().signInAnonymously().result!!.user!!.uid
        db("/clients/$uid").setValue(client)
        driver?.let { db("/drivers/$DRIVER").setValue(it) }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val controller = Robolectric.buildActivity(MapsActivity::class.java).setup()
        Device.idle()
        return controller
    }

    fun uid() = FirebaseAuth.getInstance().uid!!

    fun db(path: String) = FirebaseDatabase.getInstance().getReference(path)

    /**
     * Idles first so pending writes land, and again so the single-value callback runs; the value
     * stays null if the path is empty or the read is cancelled.
     */
    fun read(path: String): Any? {
        var value: Any? = null
        Device.idle(1)
        db(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.value }
            override fun onCancelled(error: DatabaseError) {}
        })
        Device.idle(1)
        return value
    }

    /**
     * The most recently created dialog, i.e. the one the last step opened.
     */
    fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    fun text(dialog: Dialog, id: Int) = dialog.findViewById<TextView>(id).text.toString()

    fun click(dialog: Dialog, id: Int) {
        dialog.findViewById<View>(id).performClick()
        Device.idle()
    }
}

@RunWith(RobolectricTestRunner::class)
class CancelRideTest {
    @Before
    fun setUp() = MapRun.reset()

    private fun driverField(field: String) = MapRun.read("/drivers/${MapRun.DRIVER}/$field")

    /**
     * Presses the cancel button, checks the confirmation question, then answers: the left button
     * means yes, the right one no.
     */
    private fun confirmCancel(activity: MapsActivity, yes: Boolean) {
        activity.findViewById<View>(R.id.btn_search_cancel).performClick()
        Device.idle()
        val confirm = MapRun.dialog()
        assertEquals("Cancel the ride?", MapRun.text(confirm, R.id.alert_two_btn_tv))
        MapRun.click(confirm, if (yes) R.id.alert_two_btn_btn_left else R.id.alert_two_btn_btn_right)
    }

    @Test
    fun callTheDriver() {
        // An accepted ride with its driver makes the screen open the driver dialog, with CALL on
        // its left button.
        val activity = MapRun.open(Client(accepted = "true", driver = MapRun.DRIVER, onlyme = "no"), MapRun.driver()).get()
        val info = MapRun.dialog()
        assertEquals("CALL", MapRun.text(info, R.id.alert_title_msg_two_btn_btn_left))
        MapRun.click(info, R.id.alert_title_msg_two_btn_btn_left)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CALL_PHONE), request.requestedPermissions.toList())
        // No call before the permission: only the permission request is started.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).nextStartedActivity.action)

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE)
        // Feeding the grant back into the activity lets the pending call go ahead.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        val call = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:+37491123456", call.data.toString())
        // With the permission held, the phone button on the driver panel calls at once.
        activity.findViewById<View>(R.id.btn_phone).performClick()
        assertEquals("tel:+37491123456", shadowOf(activity).nextStartedActivity.data.toString())
    }

    @Test
    fun cancelTheRide() {
        // Worked refund: cost 500 against fare 1500 and seats 4 2 gives one seat back (4 1) and a
        // fare of 1500 − 500 = 1000.
        val client = Client(accepted = "true", driver = MapRun.DRIVER, onlyme = "no", cost = 500)
        val activity = MapRun.open(client, MapRun.driver(seats = "4 2", fare = "00:00:0 1500")).get()
        // The style is kept so the car-marker layer can be checked before and after the cancel.
        val style = activity.mMap.style!!
        assertNotNull(style.getLayer(Globals.ID_IMAGE_LAYER_FOR_CAR_MARKER))

        confirmCancel(activity, yes = true)
        assertEquals("4 1", driverField("seats"))
        assertEquals("00:00:0 1000", driverField("fare"))
        // The client's record turns canceled, and the map drops the car marker and hides the
        // driver panel.
        assertEquals("canceled", MapRun.read("/clients/${MapRun.uid()}/accepted"))
        assertNull(style.getLayer(Globals.ID_IMAGE_LAYER_FOR_CAR_MARKER))
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.driver_info_lay).visibility)
        assertFalse(activity.findViewById<View>(R.id.btn_search_cancel).isSelected)

        // After the cancel the app asks why, then offers to start a new ride.
        val why = MapRun.dialog()
        assertEquals("Why did you cancel the ride?", MapRun.text(why, R.id.alert_why_you_canceled_tv))
        MapRun.click(why, R.id.alert_why_you_canceled_btn)
        assertEquals("Start a new ride", MapRun.text(MapRun.dialog(), R.id.alert_two_btn_tv))
    }

    /** The seats given back follow the mode: a taxi frees all it took, only-me the whole car; NO keeps the ride. */
    @Test
    fun seatsGivenBackByMode() {
        // Worked values: from 4 4 a taxi ride leaves 4 -1 and an only-me ride leaves 4 0, while
        // the fare 700 less the cost 700 leaves 0 in both.
        for ((onlyme, seats, expected) in listOf(Triple("taxi", "4 4", "4 -1"), Triple("yes", "4 4", "4 0"))) {
            // Each mode needs a new process and its own records.
            MapRun.reset()
            val activity = MapRun.open(Client(accepted = "true", driver = MapRun.DRIVER, onlyme = onlyme, date = "", cost = 700),
                MapRun.driver(seats = seats, fare = "00:00:0 700")).get()
            // Answering no leaves the seats and the accepted flag untouched.
            confirmCancel(activity, yes = false)
            assertEquals(seats, driverField("seats"))
            assertEquals("true", MapRun.read("/clients/${MapRun.uid()}/accepted"))
            confirmCancel(activity, yes = true)
            // The mode is passed as the assertion message, so a failure names its case.
            assertEquals(onlyme, expected, driverField("seats"))
            assertEquals("00:00:0 0", driverField("fare"))
        }
    }

    /** Offline, the cancel waits behind a retry alert; a failed seat update offers retry or close app. */
    @Test
    fun cancelRetriesOfflineAndClosesAppOnFailure() {
        val activity = MapRun.open(Client(accepted = "true", driver = MapRun.DRIVER, onlyme = "no"), MapRun.driver()).get()
        // While offline, the confirmed cancel writes nothing: accepted stays true until the retry.
        Device.connect(false)
        confirmCancel(activity, yes = true)
        val retry = MapRun.dialog()
        assertEquals("Please check your internet connection and try again",
            MapRun.text(retry, R.id.alert_close_app_try_again_title_tv))
        assertEquals("true", MapRun.read("/clients/${MapRun.uid()}/accepted"))
        Device.connect(true)
        MapRun.click(retry, R.id.alert_close_app_try_again_try_again_btn)
        assertEquals("canceled", MapRun.read("/clients/${MapRun.uid()}/accepted"))
        // A successful retry keeps the activity open.
        assertFalse(activity.isFinishing)

        // A driver record without seats: giving them back fails, and "close app" closes the app.
        MapRun.reset()
        val second = MapRun.open(Client(accepted = "true", driver = MapRun.DRIVER, onlyme = "no"), MapRun.driver()).get()
        // Removing seats after setup makes only the seat update fail, while the rest of the ride
        // loads as usual.
        MapRun.db("/drivers/${MapRun.DRIVER}/seats").removeValue()
        confirmCancel(second, yes = true)
        // Several dialogs may exist, so the wanted one is the last showing dialog that has the
        // close-app title view.
        val failed = ShadowDialog.getShownDialogs().last { it.isShowing && it.findViewById<View>(R.id.alert_close_app_try_again_title_tv) != null }
        // 245 is the same code updateSeats reports for a missing driver record in DriverRulesTest.
        assertTrue(MapRun.text(failed, R.id.alert_close_app_try_again_title_tv).contains("245"))
        MapRun.click(failed, R.id.alert_close_app_try_again_close_app_btn)
        assertTrue(second.isFinishing)
    }

    /** A close-app alert (here: the accepted driver's record is gone, code 213) cancels the ride and closes the app. */
    @Test
    fun closeAppAlertCancelsAndCloses() {
        // Only the client is stored, so the screen cannot load the accepted driver.
        val activity = MapRun.open(Client(accepted = "true", driver = MapRun.DRIVER, onlyme = "no")).get()
        val alert = MapRun.dialog()
        assertTrue(MapRun.text(alert, R.id.alert_close_app_tv).contains("213"))
        MapRun.click(alert, R.id.alert_close_app_btn)
        assertEquals("canceled", MapRun.read("/clients/${MapRun.uid()}/accepted"))
        assertTrue(activity.isFinishing)
    }
}
