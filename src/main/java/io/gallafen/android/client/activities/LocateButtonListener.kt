/*
 * Turns on location updates, then moves the map to the current location once the map is ready; if
 * no location is available, the camera stays put.
 */
package io.gallafen.android.client.activities

import android.view.View

internal class LocateButtonListener(val activity: MapsActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        activity.enableLocationUpdates()
        activity.getCurrentLocation()?.let {
            activity.checkMapIsReadyThen(LocateButtonMoveCamera(this, it)) }
    }
}
