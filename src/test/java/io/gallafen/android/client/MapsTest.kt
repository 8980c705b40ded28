/*
 * Robolectric tests of the map screen, MapsActivity: start-up, location permission, restoring a
 * saved ride, choosing mode and time, placing markers, offering a fare and the my-location button.
 * MapScreen writes the client record under an anonymous uid, builds the activity, and offers
 * helpers that press buttons on the showing dialog and wait on the looper. openAndChoose goes
 * through the two two-button dialogs. placeMarkers centres the camera and presses the marker
 * button, then waits for the address the server returns. Tests check the saved record through
 * client(), so the database is both the input and the output of each flow.
 */
package io.gallafen.android.client

import android.Manifest
import android.app.Dialog
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.location.modes.CameraMode
import io.gallafen.android.client.activities.MapsActivity
import io.gallafen.android.client.globals.Globals
import io.gallafen.android.client.models.Client
import io.gallafen.android.client.models.Driver
import io.gallafen.android.client.shared.Shared
import io.gallafen.android.client.views.Indicator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Calendar

/** The map screen for a signed-in client whose record the database holds; the statics it keeps are reset. */
internal object MapScreen {
    /**
     * Stored form of the addresses. A restored ride shows them as "1, Abovyan Street, Yerevan" and
     * "48, Komitas Avenue, Yerevan".
     */
    const val ABOVYAN = "house_number:1@road:Abovyan Street@city:Yerevan"
    const val KOMITAS = "house_number:48@road:Komitas Avenue@city:Yerevan"

    /**
     * Unlike Ride.reset(), this neither signs in nor grants permissions. open() does both.
     */
    fun reset() = Device.newProcess()

    fun open(client: Client, grant: Boolean = true): MapsActivity {
        // Signs in on each open, so the uid used for the record is current.
        val uid = FirebaseAuth.getInstance().signInAnonymously().result!!.user!!.uid
        db("/clients/$uid").setValue(client)
        // With grant = false, fine location stays ungranted, so the activity has to ask for it.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        return Robolectric.buildActivity(MapsActivity::class.java).setup().get().also { Device.idle() }
    }

    /** A new ride started from a fresh client: the mode (TAXI or SAME WAY) and the time (NOW or SCHEDULE) chosen. */
    fun openAndChoose(taxi: Boolean, now: Boolean): MapsActivity = open(Client()).also {
        // The first dialog puts TAXI on the left and SAME WAY on the right. The second puts NOW on
        // the left and SCHEDULE on the right.
        click(if (taxi) R.id.alert_two_btn_btn_left else R.id.alert_two_btn_btn_right)
        click(if (now) R.id.alert_two_btn_btn_left else R.id.alert_two_btn_btn_right)
    }

    /** The marker button pressed with the map centred on each point; waits for the addresses the server gives. */
    fun placeMarkers(a: MapsActivity, vararg points: LatLng) {
        for (p in points) {
            a.mMap.setCameraPosition(CameraPosition.Builder().target(p).build())
            a.findViewById<View>(R.id.btn_marker).performClick()
            // Decided after the press: while address_i is still null the point becomes the pickup,
            // shown in init_addr, and otherwise the destination, shown in final_addr.
            val shown = if (MapsActivity.address_i == null) R.id.init_addr else R.id.final_addr
            waitFor { screenText(a, shown).isNotEmpty() }
        }
        // Two clock seconds let the app's 1-second address wait finish.
        tick()
    }

    fun db(path: String) = FirebaseDatabase.getInstance().getReference(path)

    /**
     * Same read pattern as Ride.db. null means the path is empty or the callback has not run yet.
     */
    fun client(): Client? {
        var value: Client? = null
        db("/clients/${FirebaseAuth.getInstance().uid}").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.getValue(Client::class.java) }
            override fun onCancelled(error: DatabaseError) {}
        })
        Device.idle(1)
        return value
    }

    /** Runs the main looper (as Device.idle) until the condition holds, for at most ~8 s. */
    fun waitFor(condition: () -> Boolean) {
        // The condition is checked before each idle, so it returns at once if it already holds.
        // After 200 rounds it returns without failing.
        repeat(200) { if (condition()) return; Device.idle(2) }
    }

    /** Lets the app's 1-second timers (the address wait) tick. */
    fun tick() = repeat(2) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); Device.idle() }

    /**
     * The last dialog still showing among all shown ones. last throws NoSuchElementException when
     * none is showing.
     */
    fun dialog(): Dialog = ShadowDialog.getShownDialogs().last { it.isShowing }
    fun text(id: Int) = dialog().findViewById<TextView>(id).text.toString()
    fun click(id: Int) { dialog().findViewById<View>(id).performClick(); Device.idle(5) }
    /**
     * Only fills the field. Submitting takes a separate click.
     */
    fun type(id: Int, s: String) = dialog().findViewById<EditText>(id).setText(s)
    fun shown(a: MapsActivity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE
    fun screenText(a: MapsActivity, id: Int) = a.findViewById<TextView>(id).text.toString()
}

@RunWith(RobolectricTestRunner::class)
class MapsTest {
    private val abovyan = LatLng(40.1777, 44.5126)
    private val komitas = LatLng(40.2080, 44.5040)

    @Before
    fun setUp() = MapScreen.reset()

    /** The loading indicator: a second show replaces the first, so dismiss leaves none on screen. */
    @Test
    fun loadingIndicatorDismissesEveryShow() {
        // A plain Activity is enough for Indicator.
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        Indicator.show(activity)
        Indicator.show(activity)
        Indicator.dismiss()
        // Two shows and one dismiss still leave no dialog showing.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
    }

    @Test
    fun mapStartsWithStyleAndLocationThenOffersANewRide() {
        // A "canceled" ride leads to the fresh mode choice.
        val a = MapScreen.open(Client(accepted = "canceled"))
        val style = a.mMap.style!!
        assertEquals("mapbox://styles/mapbox/streets-v11", style.uri)
        assertTrue(a.mMap.locationComponent.isLocationComponentEnabled)
        assertEquals(CameraMode.TRACKING_GPS_NORTH, a.mMap.locationComponent.cameraMode)
        assertEquals("Select an option to start", MapScreen.text(R.id.alert_two_btn_tv))
        assertTrue(MapScreen.shown(a, R.id.btn_marker))
    }

    @Test
    fun locationPermissionAskedThenGrantedOrDenied() {
        // Denied runs first and granted second. reset() at the top of each pass clears what the
        // first pass left.
        for (granted in listOf(false, true)) {
            MapScreen.reset()
            val a = MapScreen.open(Client(), grant = false)
            val request = shadowOf(a).lastRequestedPermission
            val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            // The permission is granted in the shadow application as well as reported in the
            // result array.
            if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
            // Every requested permission gets the same result.
            a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
            Device.idle()
            assertEquals(granted, a.mMap.locationComponent.isLocationComponentActivated)
            // Denial finishes the activity and shows a toast. Granting activates the location
            // component and opens the mode choice.
            assertEquals(!granted, a.isFinishing)
            if (granted) assertEquals("Select an option to start", MapScreen.text(R.id.alert_two_btn_tv))
            else assertEquals("Permission to use your location was not granted", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun rideRestoredByItsAcceptedState() {
        // "false": a ride still searching shows its stored addresses, markers and the pulse
        var a = MapScreen.open(Client(accepted = "false", onlyme = "no", address_i = MapScreen.ABOVYAN, address_f = MapScreen.KOMITAS,
            latitude_init = abovyan.latitude, longitude_init = abovyan.longitude, latitude_final = komitas.latitude, longitude_final = komitas.longitude))
        assertEquals("1, Abovyan Street, Yerevan", MapScreen.screenText(a, R.id.init_addr))
        assertEquals("48, Komitas Avenue, Yerevan", MapScreen.screenText(a, R.id.final_addr))
        assertTrue(MapScreen.shown(a, R.id.pulse_anim))
        assertNotNull(a.mMap.style!!.getLayer(Globals.ID_IMAGE_LAYER_FOR_FINAL_MARKER))
        // "true": the accepted driver is fetched and shown
        MapScreen.reset()
        // The driver is written before open, so the accepted ride can fetch d1.
        MapScreen.db("/drivers/d1").setValue(Driver().apply { id = "d1"; car_number = "35 OS 350"; loc_latitude = 40.18; loc_longitude = 44.51; phone = "+37491123456" })
        a = MapScreen.open(Client(accepted = "true", driver = "d1", onlyme = "no", address_i = MapScreen.ABOVYAN, address_f = MapScreen.KOMITAS))
        assertTrue(MapScreen.shown(a, R.id.driver_info_lay))
        // The shown car number carries a leading space.
        assertEquals(" 35 OS 350", MapScreen.screenText(a, R.id.driver_info_car_number))
        // anything else: code 169
        MapScreen.reset()
        // "pending" is none of the restored states above, so the code 169 alert appears.
        MapScreen.open(Client(accepted = "pending"))
        assertEquals("Critical issue. You must cancel the ride and try again (code 169)", MapScreen.text(R.id.alert_title_tv))
    }

    @Test
    fun deniedRideSearchesAgainWithAFareForOnlyMe() {
        // The record has coordinates but no address strings, so the screen must geocode both
        // before the fare view can be used.
        val a = MapScreen.open(Client(accepted = "denied", driver = "d1", onlyme = "no", cost = 500,
            latitude_init = abovyan.latitude, longitude_init = abovyan.longitude, latitude_final = komitas.latitude, longitude_final = komitas.longitude))
        MapScreen.waitFor { MapsActivity.address_f != null && MapsActivity.address_i != null }
        MapScreen.tick()
        MapScreen.click(R.id.fare_view_cb_onlyme)
        MapScreen.type(R.id.fare_view_et_fare, "1000")
        MapScreen.click(R.id.fare_view_btn_submit)
        val saved = MapScreen.client()!!
        // Searching again resets accepted to "false", clears driver, and saves onlyme "yes" with
        // the new cost.
        assertEquals(listOf("false", "", "yes", 1000), listOf(saved.accepted, saved.driver, saved.onlyme, saved.cost))
        assertEquals(MapScreen.ABOVYAN, saved.address_i)
        assertTrue(MapScreen.shown(a, R.id.pulse_anim))
    }

    @Test
    fun modeAndTimeChosenForAScheduledRide() {
        val a = MapScreen.openAndChoose(taxi = false, now = false)
        // Choosing SCHEDULE after SAME WAY leaves both mode flags unset.
        assertFalse(a.inTaxiMode || a.inNormalMode)
        MapScreen.click(R.id.date_time_picker_btn_back) // back to the mode choice
        MapScreen.click(R.id.alert_two_btn_btn_left) // TAXI
        MapScreen.click(R.id.alert_two_btn_btn_right) // SCHEDULE
        // Going back and choosing TAXI and then SCHEDULE sets only inTaxiMode.
        assertTrue(a.inTaxiMode && !a.inNormalMode)
        val picker = MapScreen.dialog()
        picker.findViewById<SingleDateAndTimePicker>(R.id.date_timer_picker_popup_km_offer_date_timer_picker)
            .selectDate(Calendar.getInstance().apply { set(2030, Calendar.MAY, 1, 10, 30) })
        picker.findViewById<View>(R.id.fare_view_km_offer_msg_offer).performClick()
        MapScreen.type(R.id.fare_view_km_offer_msg_fare, "2000")
        MapScreen.click(R.id.fare_view_km_offer_msg_submit)
        assertFalse(picker.isShowing)
        // The picked date is stored as "dd.MM.yy HH:mm", and the offered fare becomes the cost.
        assertEquals("01.05.30 10:30", Shared.currentClient.date)
        assertEquals(2000, Shared.currentClient.cost)
    }

    @Test
    fun pickUpThenDestinationGeocodedAndShown() {
        val a = MapScreen.openAndChoose(taxi = true, now = true)
        MapScreen.placeMarkers(a, abovyan)
        assertEquals("1, Abovyan Street, Yerevan", MapScreen.screenText(a, R.id.init_addr))
        assertNotNull(a.mMap.style!!.getLayer(Globals.ID_IMAGE_LAYER_FOR_INIT_MARKER))
        // The pickup point is pressed again, which gives the "must be different" alert.
        a.findViewById<View>(R.id.btn_marker).performClick() // the same point again
        Device.idle()
        assertEquals("The initial and final locations should be different", MapScreen.text(R.id.alert_title_tv))
        MapScreen.click(R.id.alert_title_btn)
        MapScreen.placeMarkers(a, komitas)
        assertEquals("48, Komitas Avenue, Yerevan", MapScreen.screenText(a, R.id.final_addr))
        assertNotNull(a.mMap.style!!.getLayer(Globals.ID_IMAGE_LAYER_FOR_FINAL_MARKER))
        // Once both markers are set, the fare dialog with the offer view is showing.
        assertNotNull(MapScreen.dialog().findViewById<View>(R.id.fare_view_km_offer_msg_offer))
        // Tapping the pickup address centres the camera on it at zoom 18.
        a.findViewById<View>(R.id.init_addr).performClick()
        assertEquals(abovyan, a.mMap.cameraPosition.target)
        assertEquals(18.0, a.mMap.cameraPosition.zoom, 0.0)
    }

    @Test
    fun fareOfferedAndOrderSaved() {
        val a = MapScreen.openAndChoose(taxi = true, now = true)
        MapScreen.placeMarkers(a, abovyan, komitas)
        val fareDialog = MapScreen.dialog()
        fareDialog.findViewById<View>(R.id.fare_view_km_offer_msg_offer).performClick()
        // 1520 is rejected as not a multiple of 50. 1500 passes and closes the fare dialog.
        MapScreen.type(R.id.fare_view_km_offer_msg_fare, "1520")
        MapScreen.click(R.id.fare_view_km_offer_msg_submit)
        assertEquals("The specified fare should be a multiple of 50", MapScreen.text(R.id.alert_error_msg_tv))
        MapScreen.click(R.id.alert_invalid_fare_btn)
        MapScreen.type(R.id.fare_view_km_offer_msg_fare, "1500")
        MapScreen.click(R.id.fare_view_km_offer_msg_submit)
        assertFalse(fareDialog.isShowing)
        val saved = MapScreen.client()!!
        // A taxi ride for now is saved with onlyme "taxi" and an empty date.
        assertEquals(listOf("false", "taxi", "", 1500), listOf(saved.accepted, saved.onlyme, saved.date, saved.cost))
        assertEquals(MapScreen.KOMITAS, saved.address_f)
        assertTrue(MapScreen.shown(a, R.id.pulse_anim))
    }

    @Test
    fun myLocationButtonMovesCameraOrAlertsWithoutAFix() {
        val a = MapScreen.open(Client())
        a.findViewById<View>(R.id.btn_search_cancel).performClick() // the search screen turns updates off
        assertFalse(a.mMap.locationComponent.isLocationComponentEnabled)
        // With updates off and no fix yet, the button shows the GPS alert.
        a.findViewById<View>(R.id.btn_curr_loc).performClick()
        Device.idle()
        assertEquals("Failed to get your location. Please make sure the GPS is turned on and try again", MapScreen.text(R.id.alert_title_tv))
        MapScreen.click(R.id.alert_title_btn)
        // A last known GPS location set on the shadow LocationManager gives the button a fix.
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 40.1911; longitude = 44.5155; time = 1 }
        shadowOf(a.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        a.findViewById<View>(R.id.btn_curr_loc).performClick()
        Device.idle()
        val camera = a.mMap.cameraPosition
        assertEquals(LatLng(40.1911, 44.5155), camera.target)
        // The camera goes to the fix at zoom 18 and tilt 40, and location updates are enabled
        // again.
        assertEquals(listOf(18.0, 40.0), listOf(camera.zoom, camera.tilt))
        assertTrue(a.mMap.locationComponent.isLocationComponentEnabled)
    }
}
