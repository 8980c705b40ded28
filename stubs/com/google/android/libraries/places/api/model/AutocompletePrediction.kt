// Stand-in for the Places SDK's AutocompletePrediction (not served here): a place found for the
// typed text, by its id and texts.
package com.google.android.libraries.places.api.model

import android.text.SpannableString
import android.text.style.CharacterStyle

class AutocompletePrediction(val placeId: String,
                             private val primaryText: String,
                             private val secondaryText: String) {

    fun getFullText(style: CharacterStyle?): SpannableString =
        SpannableString(if (secondaryText.isEmpty()) primaryText else "$primaryText, $secondaryText")
}
