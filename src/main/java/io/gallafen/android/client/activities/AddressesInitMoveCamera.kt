/*
 * Deferred camera move that AddressesInitClickListener passes to checkMapIsReadyThen; mMap is read
 * only at invoke, using the activity's zoom and tilt.
 */
package io.gallafen.android.client.activities

import com.mapbox.mapboxsdk.geometry.LatLng
import io.gallafen.android.client.extensions.moveCameraTo

internal class AddressesInitMoveCamera(val outer: AddressesInitClickListener, val loc: LatLng) : () -> Unit {

    override fun invoke() { moveCamera() }

    private fun moveCamera() {
        outer.activity.mMap.moveCameraTo(loc, outer.activity.ZOOM_LEVEL, outer.activity.TILT_LEVEL)
    }
}
