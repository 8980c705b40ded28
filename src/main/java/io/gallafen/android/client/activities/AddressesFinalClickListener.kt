/*
 * Moves the map to the destination stored in Shared.currentClient when its view is tapped. The
 * move waits until the map is ready, and nothing happens while either destination coordinate still
 * holds 0.001, the value MarkerButtonHandler writes when it clears the destination.
 */
package io.gallafen.android.client.activities

import android.view.View
import com.mapbox.mapboxsdk.geometry.LatLng
import io.gallafen.android.client.shared.Shared

internal class AddressesFinalClickListener(val activity: MapsActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        if (Shared.currentClient.latitude_final == 0.001 ||
            Shared.currentClient.longitude_final == 0.001 ) return
        val loc = LatLng(Shared.currentClient.latitude_final, Shared.currentClient.longitude_final)
        activity.checkMapIsReadyThen(AddressesFinalMoveCamera(this, loc))
    }
}
