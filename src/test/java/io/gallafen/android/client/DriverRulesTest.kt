/*
 * Tests the rules around drivers: seat parsing, the seats and fare transactions, a client
 * accepting a driver, the time-window filters, the order of offers in the search loop, the
 * thick-route shapes, and the nearness rule used when building the driver list. Ride.reset() runs
 * before each test. Records go in through FirebaseDatabase references and are read back with
 * Ride.db after Device.idle lets the callbacks run. Some tests call the logic directly; others
 * open MapsActivity through Ride.open and press dialog buttons.
 */
package io.gallafen.android.client

import android.os.Looper
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.maps.android.PolyUtil
import com.mapbox.geojson.Polygon
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.vividsolutions.jts.geom.Coordinate
import com.vividsolutions.jts.geom.GeometryFactory
import io.gallafen.android.client.activities.MapsActivity
import io.gallafen.android.client.extensions.createAddressObj
import io.gallafen.android.client.extensions.filterDriversInSRMode
import io.gallafen.android.client.extensions.filterInSameTimeIntervalsAs
import io.gallafen.android.client.extensions.inSameTimeIntervalAs
import io.gallafen.android.client.models.Client
import io.gallafen.android.client.models.Driver
import io.gallafen.android.client.models.Marker
import io.gallafen.android.client.models.UidDriver
import io.gallafen.android.client.shared.Shared
import io.gallafen.android.client.utils.ArrayMakers
import io.gallafen.android.client.utils.RouteBKP
import io.gallafen.android.client.utils.RouteDraft
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Calendar
import com.mapbox.mapboxsdk.geometry.LatLng as MapboxLatLng

@RunWith(RobolectricTestRunner::class)
class DriverRulesTest {
    private val context = RuntimeEnvironment.getApplication()
    private fun ref(path: String) = FirebaseDatabase.getInstance().getReference(path)

    @Before
    fun setUp() = Ride.reset()

    @Test
    fun freeSeatAndSeatsNumber() {
        // Cases: 4 2 has a free seat, while 4 4, 4 -1 and a lone 4 do not.
        fun seats(s: String) = Driver().apply { seats = s }
        assertTrue(seats("4 2").hasFreeSeat())
        assertFalse(seats("4 4").hasFreeSeat())
        assertFalse(seats("4 -1").hasFreeSeat())
        assertFalse(seats("4").hasFreeSeat())
        // seatsNumber reads only the first two numbers. A missing one is null, and an unparsable
        // first part makes both null.
        assertEquals(listOf(4, 2), seats("4 2 9").seatsNumber().toList())
        assertEquals(listOf(4, null), seats("4").seatsNumber().toList())
        assertEquals(listOf(null, null), seats("x 1").seatsNumber().toList())
    }

    @Test
    fun seatsAndFareTransactions() {
        // Driver a can be updated, b's seat count does not parse, and none has no record.
        ref("/drivers/a").setValue(mapOf("seats" to "4 2", "fare" to "00:00:0 0"))
        ref("/drivers/b").setValue(mapOf("seats" to "4 x"))
        val answers = HashMap<String, String?>()
        // putIfAbsent keeps the first answer per uid, so a later callback cannot overwrite it.
        for ((uid, by) in listOf("a" to -1, "b" to 1, "none" to 1)) Driver.updateSeats(context, uid, by) { answers.putIfAbsent(uid, it) }
        Driver.updateRideFare("a", 500)
        Driver.updateRideFare("none", 500)
        Device.idle(3)
        // Traced: a's seats go from 2 to 2 + (-1) = 1 and its fare from 0 to 500. b is left as it
        // was, and none stays absent because updateRideFare creates nothing.
        assertEquals(listOf("4 1", "00:00:0 500", "4 x", null), listOf(Ride.db("/drivers/a/seats"), Ride.db("/drivers/a/fare"),
            Ride.db("/drivers/b/seats"), Ride.db("/drivers/none")))
        // a answers null for success, b the request-failed message with 231, and none the
        // save-failed message with 245.
        assertEquals(mapOf("a" to null, "b" to context.getString(R.string.Failed_to_execute_request_Please_try_again_code_XXX, 231),
            "none" to context.getString(R.string.Failed_to_save_data_into_database_Please_try_again_code_XXX, 245)), answers)
    }

    @Test
    fun clientAccept() {
        val driver = Ride.driver("d1", Ride.abovyan, Ride.gyumri, Ride.date(3), 120, Ride.YEREVAN, Ride.GYUMRI, seats = "4 1")
        // Writes the client's record in the given accepted state (none at all when null) and
        // resets the seats to 4 1. It then calls accept on a Client with cost 1, so a successful
        // accept shows as a changed cost; answer starts as "none" so a missing callback is
        // visible.
        fun accept(accepted: String?, cost: Int, taxi: Boolean): String? {
            ref("/clients/${Ride.uid}").setValue(accepted?.let { Ride.client(Ride.abovyan, Ride.gyumri, "sr", Ride.date(0), cost, it) })
            ref("/drivers/d1/seats").setValue("4 1")
            val before = Client(cost = 1)
            Shared.currentClient = before
            var answer: String? = "none"
            before.accept(context, UidDriver("d1", driver), taxi) { answer = it }
            Device.idle(3)
            return answer
        }
        // From false the accept succeeds: the record takes true, the driver, his cost 120 and his
        // date, and the seats go from 4 1 to 4 2.
        assertEquals(null, accept("false", 80, false))
        assertEquals(listOf("true", "d1", 120L, Ride.date(3), "4 2"), listOf(Ride.db("/clients/${Ride.uid}/accepted"),
            Ride.db("/clients/${Ride.uid}/driver"), Ride.db("/clients/${Ride.uid}/cost"), Ride.db("/clients/${Ride.uid}/date"), Ride.db("/drivers/d1/seats")))
        // Shared.currentClient now holds the accepted ride with the driver's cost.
        assertEquals(listOf("true", 120), listOf(Shared.currentClient.accepted, Shared.currentClient.cost))
        // In taxi mode from denied, the client's own cost 150 stays and the seats go from 4 1 to 4
        // 4.
        assertEquals(null, accept("denied", 150, true))
        assertEquals(listOf(150L, "4 4"), listOf(Ride.db("/clients/${Ride.uid}/cost"), Ride.db("/drivers/d1/seats")))
        // From canceled or true the accept is refused with 265, and with no record at all with
        // 266; the refusals leave Shared.currentClient at cost 1.
        assertEquals(context.getString(R.string.Failed_to_accept_the_driver_Please_try_again_code_XXX, 265), accept("canceled", 80, false))
        assertEquals(1, Shared.currentClient.cost)
        assertEquals(context.getString(R.string.Failed_to_accept_the_driver_Please_try_again_code_XXX, 266), accept(null, 80, false))
        assertEquals(context.getString(R.string.Failed_to_accept_the_driver_Please_try_again_code_XXX, 265), accept("true", 80, false))
        assertEquals(1, Shared.currentClient.cost)
    }

    @Test
    fun timeIntervalFilters() {
        val client = Client(date = Ride.date(0))
        fun at(date: String) = Driver().apply { this.date = date }
        // Five-minute window in milliseconds.
        val five = 5 * 60 * 1000L
        // Drivers at +5, −5 and +6 minutes, one fixed old date, and two dates that do not parse.
        val drivers = arrayListOf(at(Ride.date(5)), at(Ride.date(-5)), at(Ride.date(6)), at("01.01.20 10:00"), at("soon"), at(""))
        // Only +5 and −5 fall within five minutes; the other four go to the far list, the
        // unparsable ones included.
        val (same, far) = drivers.filterInSameTimeIntervalsAs(client, five)
        assertEquals(listOf(Ride.date(5), Ride.date(-5)), same.map { it.date })
        assertEquals(4, far.size)
        // Identical dates in the fixed old form still do not count as the same interval.
        assertFalse(at("01.01.20 10:00").inSameTimeIntervalAs(Client(date = "01.01.20 10:00"), five))
        // The SR filter keeps −5, +6 and the unparsable soon in their order, but drops the fixed
        // old date and the empty one.
        assertEquals(listOf(Ride.date(5), Ride.date(-5), Ride.date(6), "soon"), drivers.filterDriversInSRMode().map { it.date })
    }

    /** mainLoopSR skips a driver whose start is past; with none left it says so, and BACK offers the last one again. */
    @Test
    fun offersSkipPastDriversThenNoOtherDrivers() {
        // Dates use the app's dd.MM.yy HH:mm form relative to now, so p starts two minutes ago and
        // f in three.
        val fmt = SimpleDateFormat("dd.MM.yy HH:mm")
        val now = Calendar.getInstance().time.time
        fun minutes(m: Int) = fmt.format(now + m * 60_000L)
        Ride.driver("p", Ride.abovyan, Ride.gyumri, minutes(-2), 500, Ride.YEREVAN, Ride.GYUMRI)
        Ride.driver("f", Ride.abovyan, Ride.gyumri, minutes(3), 1500, Ride.YEREVAN, Ride.GYUMRI)
        // The client asked for one minute ago, yet the first offer is f at 1500 dram.
        Ride.open(Ride.client(Ride.abovyan, Ride.gyumri, "sr", minutes(-1), 1000))

        assertEquals(Ride.str(R.string.Driver_starts_at_XXX_and_asks_YYY_dram, minutes(3), 1500), Ride.offerText())
        // NEXT with no drivers left shows the no-other-drivers text, and its first button brings f
        // back.
        Ride.click(R.id.alert_accept_offer_next_next_btn)
        assertTrue(Ride.shown().startsWith(Ride.str(R.string.There_are_no_other_drivers)))
        Ride.click(R.id.alert_three_btn_btn_0)
        assertEquals(Ride.str(R.string.Driver_starts_at_XXX_and_asks_YYY_dram, minutes(3), 1500), Ride.offerText())
    }

    /** The outline around a route keeps to its sides, the area is as thick as asked, and a drawn ring fills. */
    @Test
    fun thickRouteShapes() {
        // A straight eastward line along latitude 40.18, encoded as a polyline.
        val east = PolyUtil.encode(listOf(LatLng(40.18, 44.50), LatLng(40.18, 44.52), LatLng(40.18, 44.54)))
        val outline = RouteBKP().generateThickRoute(east, 500.0)
        // isSimple means the closed outline never crosses itself.
        assertTrue(GeometryFactory().createLinearRing(outline.map { Coordinate(it.longitude, it.latitude) }.toTypedArray()).isSimple)
        // Measures the north–south extent of the area's outer ring. For an east–west route this is
        // its thickness, so doubling the meters must double it within 1e-6 degrees.
        fun height(meters: Double) = RouteDraft().generateThickRoute(east, meters)!!.coordinates()[0].map { it.latitude() }
            .let { it.maxOrNull()!! - it.minOrNull()!! }
        assertEquals(2 * height(100.0), height(200.0), 1e-6)
        // The style is marked loaded so drawThick can add its source at once.
        val style = Style("test").apply { isFullyLoaded = true }
        assertTrue(RouteDraft.getInstance(context, style, 1f).drawThick(outline))
        // The first feature of the drawn source is a Polygon, so the ring was filled as an area.
        assertTrue((style.getSource("thick-route-source-id") as GeoJsonSource).features[0].geometry() is Polygon)
    }

    /** In one city a driver is near when both ends are within the near distance and he goes the same way. */
    @Test
    fun arrayMakersNearRule() {
        // A taxi-mode client whose ride is canceled, so the screen opens without an accepted
        // driver.
        val activity = Ride.open(Ride.client(Ride.abovyan, Ride.komitas, "taxi", "", 0, accepted = "canceled")) { true }
        activity.mMap.setCameraPosition(CameraPosition.Builder().target(MapboxLatLng(40.19, 44.51)).zoom(14.0).build())
        MapsActivity.address_i = Ride.YEREVAN.createAddressObj()
        MapsActivity.address_f = Ride.YEREVAN_2.createAddressObj()
        // The client's markers sit at 40.1777 and 40.2080 latitude, the reference points for the
        // drivers' ends below.
        MapsActivity.markerInit = Marker(R.drawable.client_marker_init, "i", "i", MapboxLatLng(40.1777, 44.5126), activity)
        MapsActivity.markerFinal = Marker(R.drawable.client_marker_final, "f", "f", MapboxLatLng(40.2080, 44.5040), activity)
        val date = Ride.date(0)
        // near starts and ends 0.0018° of latitude (about 200 m) from the client's markers, while
        // endFar ends 0.0047° (about 520 m) past the final one. back runs the other way, full has
        // seats 4 4, and now has an empty date.
        Ride.driver("near", LatLng(40.1795, 44.5126), LatLng(40.2062, 44.5040), date, 1000, Ride.YEREVAN, Ride.YEREVAN_2)
        Ride.driver("back", Ride.komitas, Ride.abovyan, date, 1000, Ride.YEREVAN, Ride.YEREVAN_2)
        Ride.driver("endFar", Ride.abovyan, LatLng(40.2127, 44.5040), date, 1000, Ride.YEREVAN, Ride.YEREVAN_2)
        Ride.driver("full", Ride.abovyan, Ride.komitas, date, 1000, Ride.YEREVAN, Ride.YEREVAN_2, seats = "4 4")
        Ride.driver("now", Ride.abovyan, Ride.komitas, "", 1000, Ride.YEREVAN, Ride.YEREVAN_2)

        var done = false
        ref("/drivers").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) =
                ArrayMakers(activity).makeUidDriverFromDictionaryAndAddToArray(activity, snapshot) { done = it }
            override fun onCancelled(error: DatabaseError) {}
        })
        // One drain of the main looper delivers the single-value event, and done takes the value
        // the maker reports.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(done)
        // Of the five drivers, only near reaches MapsActivity.uidDrivers.
        assertEquals(listOf("near"), MapsActivity.uidDrivers.map { it.uid })
    }
}
