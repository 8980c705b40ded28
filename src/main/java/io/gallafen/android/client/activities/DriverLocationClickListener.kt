/*
 * Click listener that, when a driver location is known, waits for the map to be ready and then
 * moves the camera there.
 */
package io.gallafen.android.client.activities

import android.view.View
import io.gallafen.android.client.extensions.moveCameraTo

internal class DriverLocationClickListener(private val activity: MapsActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (activity.driverCurrentLocation != null) {
            // The camera uses the activity's zoom and tilt levels.
            activity.checkMapIsReadyThen {
                activity.mMap.moveCameraTo(
                             activity.driverCurrentLocation!!,
                             activity.ZOOM_LEVEL,
                             activity.TILT_LEVEL)
            }
        }
    }
}
