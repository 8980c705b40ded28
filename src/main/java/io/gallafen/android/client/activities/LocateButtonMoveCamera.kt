/*
 * Deferred camera move for the locate button. It converts the captured Location to a LatLng when
 * invoke runs and applies the activity's zoom and tilt.
 */
package io.gallafen.android.client.activities

import android.location.Location
import com.mapbox.mapboxsdk.geometry.LatLng
import io.gallafen.android.client.extensions.moveCameraTo

internal class LocateButtonMoveCamera(val outer: LocateButtonListener, val loc: Location) : () -> Unit {

    override fun invoke() { moveCamera() }

    private fun moveCamera() { outer.activity.mMap.moveCameraTo(LatLng(loc.latitude, loc.longitude), outer.activity.ZOOM_LEVEL, outer.activity.TILT_LEVEL) }
}
