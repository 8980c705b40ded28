/*
 * Checks how an Address becomes the string stored for the client and is parsed back, which
 * addresses count as the same settlement or as lying in a city, and how reverse geocoding answers,
 * drops a cancelled answer and recovers after going offline. Every test starts from
 * MapScreen.reset(), because these cases write static fields such as MapsActivity.address_i and
 * Shared.currentClient. The string tests pass addresses through those statics into
 * setCurrentUserAddresses. The geocoding tests wait for the callback given to
 * ReverseGeo.fetchAddressObj, using MapScreen.waitFor or Device.idle.
 */
package io.gallafen.android.client

import android.app.Activity
import android.os.Looper
import com.mapbox.mapboxsdk.geometry.LatLng
import io.gallafen.android.client.activities.MapsActivity
import io.gallafen.android.client.extensions.createAddressObj
import io.gallafen.android.client.models.Address
import io.gallafen.android.client.network.ReverseGeo
import io.gallafen.android.client.shared.Shared
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AddressTest {
    /**
     * Builds an Address whose six named parts default to null and whose two trailing arguments are
     * fixed, so each case lists only the parts it varies.
     */
    private fun address(house: String? = null, road: String? = null, city: String? = null, town: String? = null,
                        village: String? = null, state: String? = null) = Address(house, road, city, town, village, state, "Armenia", "am")

    /**
     * Lists the six parts in the same order as address()'s parameters, so a parsed or geocoded
     * Address can be compared with one list literal, nulls included.
     */
    private fun fields(a: Address) = listOf(a.house_number, a.road, a.city, a.town, a.village, a.state)

    @Before
    fun setUp() = MapScreen.reset()

    @Test
    fun addressStringWrittenForTheDatabaseAndReadBack() {
        // The activity is only built, not set up, because setCurrentUserAddresses is called
        // directly and needs no lifecycle.
        val maps = Robolectric.buildActivity(MapsActivity::class.java).get()
        // Sets the two static addresses, lets the activity serialise them, and returns the start
        // and end strings that landed in Shared.currentClient.
        fun written(i: Address?, f: Address?): List<String> {
            MapsActivity.address_i = i
            MapsActivity.address_f = f
            maps.setCurrentUserAddresses()
            return listOf(Shared.currentClient.address_i, Shared.currentClient.address_f)
        }
        // Expected format: the present parts as key:value joined by @ in field order, with absent
        // parts dropped. A null end address becomes an empty string, e.g. 12, Main, Yerevan gives
        // house_number:12@road:Main@city:Yerevan.
        assertEquals(listOf("house_number:12@road:Main@city:Yerevan", ""), written(address("12", "Main", "Yerevan"), null))
        assertEquals(listOf("road:Charents Street@village:Garni@state:Kotayk Province", "town:Abovyan@state:Kotayk Province"),
            written(address(road = "Charents Street", village = "Garni", state = "Kotayk Province"), address(town = "Abovyan", state = "Kotayk Province")))
        // A village without a state is left out of the written string, so only road:Tatev Road
        // remains; just the start string is compared.
        assertEquals(listOf("road:Tatev Road"), written(address(road = "Tatev Road", village = "Tatev"), null).take(1))

        // createAddressObj is the inverse: each key fills its field and missing keys stay null.
        assertEquals(listOf("12", "Main", "Yerevan", null, null, null), fields("house_number:12@road:Main@city:Yerevan".createAddressObj()))
        assertEquals(listOf(null, "Charents Street", null, null, "Garni", "Kotayk Province"),
            fields("road:Charents Street@village:Garni@state:Kotayk Province".createAddressObj()))
        // Only the first colon splits key from value, so a value holding a colon, like Street 1:2,
        // survives whole.
        assertEquals(listOf(null, "Street 1:2", null, null, null, null), fields("road:Street 1:2".createAddressObj()))
        // An empty string gives an Address with all six parts null.
        assertEquals(List<String?>(6) { null }, fields("".createAddressObj()))
    }

    @Test
    fun sameCityAndInCityRules() {
        // equal compares settlements, not streets: two addresses in the same city match whatever
        // their roads.
        assertTrue(address(city = "Yerevan").equal(address(road = "Main", city = "Yerevan")))
        assertFalse(address(city = "Yerevan").equal(address(city = "Gyumri")))
        // A town or village matches only together with the same state. A town without a state
        // fails even against itself, and a village never equals a town of the same name.
        assertTrue(address(town = "Abovyan", state = "Kotayk").equal(address(town = "Abovyan", state = "Kotayk")))
        assertFalse(address(town = "Abovyan", state = "Kotayk").equal(address(town = "Abovyan", state = "Lori")))
        assertFalse(address(town = "Abovyan").equal(address(town = "Abovyan")))
        assertTrue(address(village = "Garni", state = "Kotayk").equal(address(village = "Garni", state = "Kotayk")))
        assertFalse(address(village = "Garni", state = "Kotayk").equal(address(town = "Garni", state = "Kotayk")))

        // inCity follows the same rule: a city alone suffices, a town or village needs a state,
        // and a road with only a state is not in a city.
        assertTrue(address(city = "Yerevan").inCity())
        assertTrue(address(town = "Abovyan", state = "Kotayk").inCity())
        assertTrue(address(village = "Garni", state = "Kotayk").inCity())
        assertFalse(address(town = "Abovyan").inCity())
        assertFalse(address(road = "Amberd Road", state = "Aragatsotn").inCity())
    }

    @Test
    fun reverseGeocodingNominatimThenGoogleElseSpecifyCity() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Waits until the callback fires and returns the Address found (or null) with the message
        // meant for the user.
        fun geocode(lat: Double, lon: Double): Pair<Address?, String?> {
            var result: Pair<Address?, String?>? = null
            ReverseGeo(LatLng(lat, lon)).fetchAddressObj(activity) { a, m -> result = a to m }
            MapScreen.waitFor { result != null }
            return result!!
        }
        val (nominatim, _) = geocode(40.1777, 44.5126)
        assertEquals(listOf("1", "Abovyan Street", "Yerevan", null, null, "Yerevan"), fields(nominatim!!))
        assertEquals("am", nominatim.country_code)
        // no settlement in Nominatim's answer: Google's locality
        val (google, _) = geocode(39.8783, 44.5761)
        assertEquals(listOf(null, "Khor Virap Road", "Lusarat", null, null, "Ararat Province"), fields(google!!))
        // The uppercase code tells the Google answer apart from Nominatim's lowercase am above.
        assertEquals("AM", google.country_code)
        // neither names a settlement
        val (none, message) = geocode(39.70, 44.90)
        // When neither service names a settlement, no Address comes back, only the prompt to name
        // a city or village.
        assertNull(none)
        assertEquals("Please specify a city or village as the initial and final locations", message)
    }

    /** An answer still on its way when the lookup is cancelled, Google's fallback included, is dropped. */
    @Test
    fun cancelledReverseGeocodingAnswersNothing() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The main looper is drained first, so isIdle below turns false only once the lookup posts
        // its answer.
        val main = shadowOf(Looper.getMainLooper())
        main.idle()
        var answered = false
        val lookup = ReverseGeo(LatLng(39.8783, 44.5761))
        lookup.fetchAddressObj(activity) { _, _ -> answered = true }
        // Polls up to 400 × 20 ms, about 8 s, without running the queue, so cancel comes while the
        // answer is already posted but not yet delivered.
        repeat(400) { if (main.isIdle) Thread.sleep(20) } // until the answer is posted
        lookup.cancel()
        // Running the queue now must not reach the callback.
        Device.idle()
        assertFalse(answered)
    }

    @Test
    fun reverseGeocodingOfflineOffersTryAgain() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var city: String? = null
        // Without a network the lookup shows the try-again alert instead of calling back.
        Device.connect(false)
        ReverseGeo(LatLng(40.7894, 43.8475)).fetchAddressObj(activity) { a, _ -> city = a?.city }
        Device.idle(2)
        assertEquals("Please check your internet connection and try again", MapScreen.text(R.id.alert_close_app_try_again_title_tv))
        Device.connect(true)
        // After reconnecting, the try-again button repeats the same lookup, and the callback then
        // receives Gyumri.
        MapScreen.click(R.id.alert_close_app_try_again_try_again_btn)
        MapScreen.waitFor { city != null }
        assertEquals("Gyumri", city)
    }
}
