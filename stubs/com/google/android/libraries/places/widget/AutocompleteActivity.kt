// Stand-in for the Places SDK's AutocompleteActivity (not served here): its error result code.
package com.google.android.libraries.places.widget

object AutocompleteActivity {
    const val RESULT_ERROR = 2
}
