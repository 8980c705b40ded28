// Views of layout search used by SearchActivity (written by hand: no compiler plugin makes
// kotlinx.android.synthetic accessors for current Kotlin).
package kotlinx.android.synthetic.main.search

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.widget.EditText

import io.gallafen.android.client.R

val Activity.place_search_et: EditText get() = findViewById<EditText>(R.id.place_search_et)!!
val Activity.places_recycler_view: RecyclerView get() = findViewById<RecyclerView>(R.id.places_recycler_view)!!
