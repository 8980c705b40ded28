/*
 * Lets the user type a place query, runs each non-empty text through the autocomplete adapter's
 * filter and shows the results in a recycler list, hiding the list again when the field is
 * cleared. The adapter calls back through the ClickListener interface this activity implements,
 * and a picked place goes back to the caller as "lat" and "lon" extras with RESULT_OK before the
 * screen closes. The text watcher is registered before the adapter is created, but it only calls
 * into the adapter once the text changes.
 */
package io.gallafen.android.client.activities

import android.os.Bundle
import android.content.Intent
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import com.google.android.libraries.places.api.model.Place

import io.gallafen.android.client.R
import io.gallafen.android.client.adapters.PlacesAutoCompleteAdapter
import io.gallafen.android.client.extensions.onLeftDrawableClicked
import io.gallafen.android.client.utils.SHARED_PREFERENCES

import kotlinx.android.synthetic.main.search.*

class SearchActivity : AppCompatActivity(), PlacesAutoCompleteAdapter.ClickListener {

    // Created in onCreate and then used with !!, so it must be set before the first text change
    // reaches the watcher.
    private var mAutoCompleteAdapter: PlacesAutoCompleteAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Called before setContentView so that whatever it sets up is already in place when the
        // layout is inflated.
        SHARED_PREFERENCES.loadLocale(this, applicationContext)
        setContentView(R.layout.search)

        place_search_et.addTextChangedListener(filterTextWatcher)

        mAutoCompleteAdapter = PlacesAutoCompleteAdapter(this)

        mAutoCompleteAdapter ?: return
        places_recycler_view.layoutManager = LinearLayoutManager(this)
        mAutoCompleteAdapter!!.setClickListener(this)
        places_recycler_view.adapter = mAutoCompleteAdapter
        mAutoCompleteAdapter!!.notifyDataSetChanged()

        // tapping the left drawable of the search field closes the screen
        place_search_et.onLeftDrawableClicked {
            finish()
        }

    }

    // Called by the adapter when a result row is tapped, and place.latLng must be non-null here.
    // The coordinates go back as two Double extras: a place at 52.52, 13.40 gives lat=52.52 and
    // lon=13.40.
    override fun click(place: Place) {
        val intent = Intent()
        intent.putExtra("lat", place.latLng!!.latitude)
        intent.putExtra("lon", place.latLng!!.longitude)
        setResult(RESULT_OK, intent)
        finish()
    }

    private val filterTextWatcher = object : TextWatcher {

        // Runs after every edit. Any non-empty text, even a single space, starts a filter run and
        // shows the list. Clearing the field only hides the list and leaves the previous results
        // in the adapter.
        override fun afterTextChanged(s: Editable) {
            if (s.toString() != "") {
                mAutoCompleteAdapter!!.filter.filter(s.toString())
                if (places_recycler_view.visibility == View.GONE) {
                    places_recycler_view.visibility = View.VISIBLE
                }

            } else {
                if (places_recycler_view.visibility == View.VISIBLE) {
                    places_recycler_view.visibility = View.GONE
                }
            }
        }

        // Only afterTextChanged does work; these two callbacks exist because the interface
        // requires them.
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    }
}
