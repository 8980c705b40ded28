/*
 * Tests how the map screen finds, offers and filters drivers for a client's ride, under
 * Robolectric. The Ride object writes client and driver records to the Firebase database as the
 * apps do, opens MapsActivity, and pumps the main looper until a condition holds. Tests then read
 * the offer dialog's texts, press its buttons and read saved values back through db(). reset() has
 * to run before each test: it restarts the process state, signs in anonymously to get the uid used
 * in every /clients path, and fixes the day that date() builds on.
 */
package io.gallafen.android.client

import android.Manifest
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.maps.android.PolyUtil
import io.gallafen.android.client.activities.App
import io.gallafen.android.client.activities.MapsActivity
import io.gallafen.android.client.models.Client
import io.gallafen.android.client.models.Driver
import io.gallafen.android.client.shared.Shared
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng as MapboxLatLng
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import android.widget.Button
import java.time.Duration
import java.util.Calendar

/** A ride scene: the client's record and the drivers' records put into the database as the apps write them. */
internal object Ride {
    /**
     * Addresses in the stored form, key:value pairs joined by "@". Each one is paired in the tests
     * with a LatLng below: YEREVAN with abovyan, YEREVAN_2 with komitas, GYUMRI with gyumri and
     * VANADZOR with vanadzor.
     */
    const val YEREVAN = "house_number:1@road:Abovyan Street@city:Yerevan"
    const val YEREVAN_2 = "house_number:48@road:Komitas Avenue@city:Yerevan"
    const val GYUMRI = "house_number:12@road:Rustaveli Street@city:Gyumri"
    const val VANADZOR = "house_number:30@road:Tigran Mets Avenue@city:Vanadzor"
    val abovyan = LatLng(40.1777, 44.5126)
    val komitas = LatLng(40.2080, 44.5040)
    val gyumri = LatLng(40.7894, 43.8475)
    val vanadzor = LatLng(40.8128, 44.4883)
    /**
     * Set only by reset(). client() writes it into the record's uid, and open() and the tests use
     * it in /clients/<uid> and /pushes/<uid>. It is lateinit, so reading it before reset() throws.
     */
    lateinit var uid: String
    /**
     * Captured once per reset(), so every date() call in one test falls on the same day.
     */
    private lateinit var tomorrow: Calendar

    /**
     * The order matters: process state is renewed first, then App.onCreate runs again on the
     * Robolectric application, and location is granted before any MapsActivity is built.
     */
    fun reset() {
        Device.newProcess()
        (RuntimeEnvironment.getApplication() as App).onCreate()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Reads the sign-in Task's result at once with !!, so the Task must already be complete
        // when it returns.
        uid = FirebaseAuth.getInstance().signInAnonymously().result!!.user!!.uid
        tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
    }

    /** Tomorrow at 10:00 plus the given minutes, in the apps' date form. */
    fun date(minutes: Int): String {
        // Works on a clone so the shared tomorrow is never changed between calls.
        val c = tomorrow.clone() as Calendar
        c.set(Calendar.HOUR_OF_DAY, 10)
        // Calendar is lenient, so minutes past 59 roll into the hour. date(3) gives tomorrow
        // 10:03, and date(120) gives tomorrow 12:00. The format drops the seconds, which are left
        // unset.
        c.set(Calendar.MINUTE, minutes)
        return SimpleDateFormat("dd.MM.yy HH:mm").format(c.time)
    }

    /**
     * Arguments are passed by position, so they must follow Client's constructor order. accepted
     * defaults to "false" and driver to "", the state of a ride that is still searching.
     */
    fun client(from: LatLng, to: LatLng, onlyme: String, date: String, cost: Int, accepted: String = "false",
               driver: String = "", addrI: String = "", addrF: String = "") =
        Client(from.latitude, from.longitude, to.latitude, to.longitude, cost, accepted, driver, "+37491000000",
            onlyme, date, "token", addrI, addrF, uid)

    /** A driver record as the driver app writes it under /drivers/<uid>. */
    fun driver(id: String, from: LatLng, to: LatLng, date: String, schFare: Int, addrI: String, addrF: String,
               seats: String = "4 1", at: LatLng = from): Driver = Driver().apply {
        // The route is a straight two-point polyline from start to end, encoded with PolyUtil. The
        // driver's live location, at, defaults to its start. seats defaults to "4 1".
        first_name = "Aram"; last_name = "Petrosyan"; phone = "+37499000000"; car_mark = "Opel"; car_model = "Astra"
        car_color = "white"; car_number = "${id}AA001"; this.seats = seats; loc_latitude = at.latitude; loc_longitude = at.longitude
        lat_i = from.latitude; lon_i = from.longitude; lat_f = to.latitude; lon_f = to.longitude; this.date = date
        sch_fare = schFare; this.id = id; address_i = addrI; address_f = addrF; route = PolyUtil.encode(listOf(from, to))
        fare = "0 0"
        // The whole bean is written inside apply, so the Driver that is returned is the value
        // stored under /drivers/<id>.
        FirebaseDatabase.getInstance().getReference("/drivers/$id").setValue(this)
    }

    /** Stores the client's record and opens the map screen as the app does for a signed-in user, until it is ready. */
    fun open(client: Client, ready: () -> Boolean = { Shared.currentClient.address_f.isNotEmpty() }): MapsActivity {
        // The record is written before the activity is built, so MapsActivity finds it when it
        // starts.
        FirebaseDatabase.getInstance().getReference("/clients/$uid").setValue(client)
        val activity = Robolectric.buildActivity(MapsActivity::class.java).setup().get()
        until(ready)
        return activity
    }

    /**
     * Runs the main looper until done. The clock goes on only once both addresses are known, since the
     * geocoding server answers in real time while the app's wait for the addresses counts clock seconds.
     */
    fun until(done: () -> Boolean) {
        // Capped at 400 rounds. If done() never holds, the loop just stops and the caller's
        // assertions report the failure.
        var rounds = 0
        while (!done() && rounds++ < 400) {
            Device.idle(2)
            // && binds tighter than ||, so the clock moves on 100 ms per round when both addresses
            // are set, or after round 200 in any case, so a missing address cannot stall the wait.
            if (MapsActivity.address_i != null && MapsActivity.address_f != null || rounds > 200)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        // After done() holds, two more seconds of clock let timers started by the last step fire.
        run(2)
    }

    /** Runs the main looper, letting the clock go on. */
    fun run(seconds: Int = 6) {
        // Two half-second steps per second, so run(6) moves the looper clock 6 s in 12 steps. The
        // idle after the loop handles work posted by the last step.
        repeat(seconds * 2) {
            Device.idle(2)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        }
        Device.idle(2)
    }

    /**
     * True only when the latest dialog is showing and holds the offer text view. The == true turns
     * "no dialog" (null) into false.
     */
    fun offering() = ShadowDialog.getLatestDialog()?.let { it.isShowing && it.findViewById<View>(R.id.alert_accept_offer_next_tv) != null } == true

    /**
     * The listener fills value in the callback. null comes back both for an empty path and when
     * onDataChange has not fired by the time Device.idle(1) returns. onCancelled leaves it null.
     */
    fun db(path: String): Any? {
        var value: Any? = null
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(object :
            com.google.firebase.database.ValueEventListener {
            override fun onDataChange(snapshot: com.google.firebase.database.DataSnapshot) { value = snapshot.value }
            override fun onCancelled(error: com.google.firebase.database.DatabaseError) {}
        })
        Device.idle(1)
        return value
    }

    /**
     * The latest dialog, even if it has been dismissed, unlike MapScreen.dialog().
     */
    fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    /** The texts the latest dialog shows. */
    fun shown(): String = texts(dialog().window!!.decorView).joinToString("\n")

    /**
     * Depth-first in child order. A GONE or INVISIBLE view drops its whole subtree. Buttons are
     * TextViews, so their labels are included.
     */
    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Asserts that the latest dialog is still showing, so pressing a button on a closed dialog
     * fails at once. The click is then followed by two seconds of clock.
     */
    fun click(id: Int) {
        val d = dialog()
        assertTrue("dialog showing", d.isShowing)
        d.findViewById<View>(id).performClick()
        run(2)
    }

    /** Moves the map as a drag does and taps the marker button. */
    fun tapMarkerAt(activity: MapsActivity, at: LatLng) {
        // The marker button then works from this camera target. run(1) lets one second pass for
        // its effects.
        activity.mMap.setCameraPosition(CameraPosition.Builder().target(MapboxLatLng(at.latitude, at.longitude)).build())
        activity.findViewById<View>(R.id.btn_marker).performClick()
        run(1)
    }

    fun offerText() = dialog().findViewById<TextView>(R.id.alert_accept_offer_next_tv).text.toString()

    /**
     * Formats the resource with args, as Context.getString does.
     */
    fun str(id: Int, vararg args: Any): String = RuntimeEnvironment.getApplication().getString(id, *args)
}

@RunWith(RobolectricTestRunner::class)
class DriversTest {
    @Before
    fun setUp() = Ride.reset()

    /** Drivers between cities are kept when near and going the same way, then offered as the time tolerance widens. */
    @Test
    fun driversForScheduledRideBetweenCities() {
        // d1 and d2 go to Gyumri 3 and 8 minutes after the client's time, d3 goes to Vanadzor, and
        // d4 matches the client's time but has seats "4 4".
        Ride.driver("d1", Ride.abovyan, Ride.gyumri, Ride.date(3), 1500, Ride.YEREVAN, Ride.GYUMRI)
        Ride.driver("d2", Ride.abovyan, Ride.gyumri, Ride.date(8), 1200, Ride.YEREVAN, Ride.GYUMRI)
        Ride.driver("d3", Ride.abovyan, Ride.vanadzor, Ride.date(0), 500, Ride.YEREVAN, Ride.VANADZOR)
        Ride.driver("d4", Ride.abovyan, Ride.gyumri, Ride.date(0), 500, Ride.YEREVAN, Ride.GYUMRI, seats = "4 4")
        Ride.open(Ride.client(Ride.abovyan, Ride.gyumri, "sr", Ride.date(0), 1000))

        // While d1's offer is on screen, uidDrivers holds only d2. d3 and d4 are not among them.
        assertEquals(listOf("d2"), MapsActivity.uidDrivers.map { it.uid })
        assertEquals(Ride.str(R.string.Driver_starts_at_XXX_and_asks_YYY_dram, Ride.date(3), 1500), Ride.offerText())
        // "Next" replaces the offer with d2's start time and fare.
        Ride.click(R.id.alert_accept_offer_next_next_btn)
        assertEquals(Ride.str(R.string.Driver_starts_at_XXX_and_asks_YYY_dram, Ride.date(8), 1200), Ride.offerText())
        // Passing over offers leaves the saved ride type unchanged.
        assertEquals("sr", Ride.db("/clients/${Ride.uid}/onlyme"))
    }

    /** Same-city drivers filtered by city, time and route; a far one leads to "adjust location" inside its area. */
    @Test
    fun driversInSameCityAndAdjustLocation() {
        // onRoute runs a little past both ends of the client's route. west is the same pair moved
        // 0.06° west in longitude.
        val onRoute = listOf(LatLng(40.1700, 44.5148), LatLng(40.2150, 44.5020))
        val west = listOf(LatLng(40.1700, 44.4548), LatLng(40.2150, 44.4420))
        Ride.driver("e1", onRoute[0], onRoute[1], Ride.date(2), 1200, Ride.YEREVAN, Ride.YEREVAN_2)
        Ride.driver("e2", west[0], west[1], Ride.date(1), 900, Ride.YEREVAN, Ride.YEREVAN_2)
        // e3 uses the on-route points but Gyumri addresses.
        Ride.driver("e3", onRoute[0], onRoute[1], Ride.date(0), 500, Ride.GYUMRI, Ride.GYUMRI)
        val activity = Ride.open(Ride.client(Ride.abovyan, Ride.komitas, "sr", Ride.date(0), 1000))

        assertEquals(Ride.str(R.string.Driver_starts_at_XXX_and_asks_YYY_dram, Ride.date(2), 1200), Ride.offerText())
        Ride.click(R.id.alert_accept_offer_next_next_btn)
        assertEquals(Ride.str(R.string.Driver_is_found_however_is_far_Please_select_one_of_the_options_to_continue),
            Ride.dialog().findViewById<TextView>(R.id.alert_set_new_locs_next_wait_title_tv).text.toString())
        // After choosing to move the start, info_tv shows e2's offer, the submit button reads
        // NEXT_DRIVER, and the thick-route source holds one feature, the highlighted area.
        Ride.click(R.id.alert_set_new_locs_next_wait_iloc_btn)
        assertEquals(Ride.str(R.string.Driver_starts_at_XXX_and_asks_YYY_dram, Ride.date(1), 900),
            activity.findViewById<TextView>(R.id.info_tv).text.toString())
        assertEquals(Ride.str(R.string.NEXT_DRIVER), activity.findViewById<Button>(R.id.btn_submit).text.toString())
        val area = activity.mMap.style!!.getSource("thick-route-source-id") as GeoJsonSource
        assertEquals(1, area.features.size)

        // Tapping the client's original start, which lies outside the area, brings the alert and
        // sets no pickup marker.
        Ride.tapMarkerAt(activity, Ride.abovyan)
        assertEquals(Ride.str(R.string.Specified_location_must_be_in_highlighted_area),
            Ride.dialog().findViewById<TextView>(R.id.alert_title_tv).text.toString())
        assertEquals(null, MapsActivity.markerInit)
        Ride.click(R.id.alert_title_btn)
        // The original start and end moved 0.06° west, inside the area.
        Ride.tapMarkerAt(activity, LatLng(40.1777, 44.4526))
        Ride.tapMarkerAt(activity, LatLng(40.2080, 44.4440))
        Ride.until { Ride.offering() }
        // The new offer uses the client's fare of 1000, not e2's 900, and the saved start
        // longitude is the new one.
        assertEquals(Ride.str(R.string.Driver_starts_at_XXX_Ride_fare_will_be_YYY_dram, Ride.date(1), 1000), Ride.offerText())
        assertEquals(44.4526, Ride.db("/clients/${Ride.uid}/longitude_init"))
    }
}
