// Stand-in for the Places SDK's Autocomplete widget helper (not served here): reads the error status
// that an autocomplete screen puts in its result intent.
package com.google.android.libraries.places.widget

import android.content.Intent

import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

object Autocomplete {

    const val EXTRA_STATUS = "places/status"

    @JvmStatic
    fun getStatusFromIntent(intent: Intent): Status =
        intent.getParcelableExtra(EXTRA_STATUS) ?: Status(CommonStatusCodes.ERROR, "No status in the result intent")
}
