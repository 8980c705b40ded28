/*
 * Filtering queries Places for predictions synchronously on the filter's worker thread. Publishing
 * then swaps the whole list and refreshes every row, and binding writes each prediction's full
 * text. A tapped row starts an asynchronous fetch by place id and reports to the listener set at
 * that moment. The client is built once per adapter, while the Places SDK is initialized only if
 * nothing earlier did it.
 */
package io.gallafen.android.client.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.tasks.Tasks
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import com.google.android.libraries.places.api.net.PlacesClient

import io.gallafen.android.client.R

import java.util.concurrent.TimeUnit

/**
 * Lists the places the Places client finds for the typed text. A tapped row's place is fetched
 * with its coordinates and handed to the ClickListener.
 */
class PlacesAutoCompleteAdapter(private val mContext: Context) :
    RecyclerView.Adapter<PlacesAutoCompleteAdapter.PredictionHolder>(), Filterable {

    /**
     * This list is only ever replaced whole in publishResults and never changed in place, so
     * counts and binding read the same list between refreshes.
     */
    private var mResultList: List<AutocompletePrediction> = ArrayList()
    private val placesClient: PlacesClient
    /**
     * This stays null until setClickListener is called; a fetch that succeeds before then delivers
     * its place to no one.
     */
    private var clickListener: ClickListener? = null

    init {
        // A second adapter reuses the existing SDK initialization rather than initializing again
        // with the key.
        if (!Places.isInitialized()) {
            Places.initialize(mContext, mContext.getString(R.string.google_places_key))
        }
        placesClient = Places.createClient(mContext)
    }

    interface ClickListener {
        fun click(place: Place)
    }

    fun setClickListener(clickListener: ClickListener) {
        this.clickListener = clickListener
    }

    // performFiltering runs on the filter's worker thread, publishResults on the thread that
    // called filter().
    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val results = FilterResults()
                // A null constraint returns empty results with count 0, which publishResults turns
                // into an empty list.
                if (constraint != null) {
                    val predictions = getPredictions(constraint.toString())
                    results.values = predictions
                    results.count = predictions.size
                }
                return results
            }

            @Suppress("UNCHECKED_CAST")
            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // Missing or wrongly typed values fall back to an empty list, so a failed or null
                // query clears the rows.
                mResultList = (results?.values as? List<AutocompletePrediction>) ?: ArrayList()
                notifyDataSetChanged()
            }
        }
    }

    private fun getPredictions(query: String): List<AutocompletePrediction> {
        val request = FindAutocompletePredictionsRequest.builder()
            .setQuery(query)
            .build()
        // A timeout after 60 seconds, a failed task or a null result all throw inside the try.
        // Each of them ends in an empty list after the stack trace is printed.
        return try {
            val task = placesClient.findAutocompletePredictions(request)
            // A finished task needs no wait (Tasks.await refuses the main thread, where a host may filter).
            if (!task.isComplete) Tasks.await(task, 60, TimeUnit.SECONDS)
            task.result!!.autocompletePredictions
        } catch (e: Exception) {
            e.printStackTrace()
            ArrayList()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PredictionHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.place_recycler_item_layout, parent, false)
        return PredictionHolder(view)
    }

    override fun onBindViewHolder(holder: PredictionHolder, position: Int) {
        // getFullText(null) returns the full text with no character style applied.
        holder.address.text = mResultList[position].getFullText(null).toString()
    }

    override fun getItemCount(): Int = mResultList.size

    fun getItem(position: Int): AutocompletePrediction = mResultList[position]

    inner class PredictionHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val address: TextView = itemView.findViewById(R.id.place_item_address)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            val position = adapterPosition
            // Taps on a row that is being removed or rebound after a data change have no position,
            // and they are ignored.
            if (position == RecyclerView.NO_POSITION) return
            // Only these four fields are requested, so the place handed to the listener carries no
            // others.
            val placeFields = listOf(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG, Place.Field.ADDRESS)
            val request = FetchPlaceRequest.newInstance(getItem(position).placeId, placeFields)
            // A success passes the fetched place to the current listener. A failure shows the
            // exception message as a short toast.
            placesClient.fetchPlace(request)
                .addOnSuccessListener { response -> clickListener?.click(response.place) }
                .addOnFailureListener { e -> Toast.makeText(mContext, e.message, Toast.LENGTH_SHORT).show() }
        }
    }
}
