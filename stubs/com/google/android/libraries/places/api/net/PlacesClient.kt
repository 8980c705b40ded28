// Stand-in for the Places SDK's PlacesClient (not served here): finds places whose name holds the
// typed text (any case) in the local list, and fetches a place by its id.
package com.google.android.libraries.places.api.net

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

import com.google.android.libraries.places.api.PlaceList
import com.google.android.libraries.places.api.model.AutocompletePrediction

class PlacesClient internal constructor(private val entries: List<PlaceList.Entry>) {

    fun findAutocompletePredictions(request: FindAutocompletePredictionsRequest): Task<FindAutocompletePredictionsResponse> {
        val query = request.query.trim()
        val found = entries.filter { entry ->
            query.isNotEmpty() && (entry.place.name!!.contains(query, ignoreCase = true) ||
                    entry.otherNames.any { it.contains(query, ignoreCase = true) })
        }.map { entry ->
            val name = entry.place.name!!
            AutocompletePrediction(entry.place.id!!, name, entry.place.address!!.removePrefix(name).removePrefix(", "))
        }
        return Tasks.forResult(FindAutocompletePredictionsResponse(found))
    }

    fun fetchPlace(request: FetchPlaceRequest): Task<FetchPlaceResponse> {
        val entry = entries.find { it.place.id == request.placeId }
            ?: return Tasks.forException(IllegalArgumentException("NOT_FOUND: no place with id ${request.placeId}"))
        return Tasks.forResult(FetchPlaceResponse(entry.place))
    }
}
