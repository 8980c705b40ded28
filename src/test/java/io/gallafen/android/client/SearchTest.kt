/*
 * Follows a place search from the map. The search button opens SearchActivity for a result, a
 * typed query fills the list, and picking the only match finishes the search. The map is then
 * handed that result and moves its camera to the place.
 */
package io.gallafen.android.client

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import io.gallafen.android.client.activities.MapsActivity
import io.gallafen.android.client.activities.SearchActivity
import io.gallafen.android.client.models.Client
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    @Before
    fun setUp() = MapScreen.reset()

    @Test
    fun placeSearchedAndPickedMovesTheMap() {
        val maps = MapScreen.open(Client())
        maps.findViewById<View>(R.id.btn_search_cancel).performClick()
        // Opening the search also turns off the map's location component.
        assertFalse(maps.mMap.locationComponent.isLocationComponentEnabled)
        val request = shadowOf(maps).nextStartedActivityForResult
        assertEquals(MapsActivity.SEARCH_ACTIVITY_ID, request.requestCode)

        val search = Robolectric.buildActivity(SearchActivity::class.java, request.intent).setup().get()
        search.findViewById<EditText>(R.id.place_search_et).setText("gyum")
        val list = search.findViewById<RecyclerView>(R.id.places_recycler_view)
        // Results arrive later, so the test waits until the adapter has items.
        MapScreen.waitFor { list.adapter!!.itemCount > 0 }
        // A RecyclerView creates its item views only in a layout pass, so it is measured and laid
        // out at a fixed 1080 × 1920 before its children are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        assertEquals(1, list.childCount)
        assertEquals("Gyumri, Armenia", list.getChildAt(0).findViewById<TextView>(R.id.place_item_address).text.toString())
        list.getChildAt(0).performClick()
        Device.idle()
        assertTrue(search.isFinishing)

        val result = shadowOf(search)
        // Delivers the search's result code and data to the map as its activity result.
        shadowOf(maps).receiveResult(request.intent, result.resultCode, result.resultIntent)
        Device.idle()
        assertEquals(Activity.RESULT_OK, result.resultCode)
        val camera = maps.mMap.cameraPosition
        // The camera target is the picked place, and the zoom is 18.
        assertEquals(listOf(40.7894, 43.8475, 18.0), listOf(camera.target.latitude, camera.target.longitude, camera.zoom))
    }
}
