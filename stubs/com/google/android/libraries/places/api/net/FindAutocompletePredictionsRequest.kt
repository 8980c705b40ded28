// Stand-in for the Places SDK's FindAutocompletePredictionsRequest (not served here): the typed text.
package com.google.android.libraries.places.api.net

class FindAutocompletePredictionsRequest private constructor(val query: String) {

    class Builder {
        private var query = ""

        fun setQuery(query: String?): Builder {
            this.query = query ?: ""
            return this
        }

        fun build() = FindAutocompletePredictionsRequest(query)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
