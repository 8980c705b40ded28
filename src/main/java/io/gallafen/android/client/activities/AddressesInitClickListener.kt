/*
 * Moves the map to the pickup point stored in Shared.currentClient when its view is tapped. The
 * move waits until the map is ready and is skipped if either pickup coordinate equals 0.001.
 */
package io.gallafen.android.client.activities

import android.view.View
import com.mapbox.mapboxsdk.geometry.LatLng
import io.gallafen.android.client.shared.Shared

internal class AddressesInitClickListener(val activity: MapsActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        if (Shared.currentClient.latitude_init == 0.001 ||
            Shared.currentClient.longitude_init == 0.001) return
        val loc = LatLng(Shared.currentClient.latitude_init, Shared.currentClient.longitude_init)
        activity.checkMapIsReadyThen(AddressesInitMoveCamera( this, loc))
    }
}
