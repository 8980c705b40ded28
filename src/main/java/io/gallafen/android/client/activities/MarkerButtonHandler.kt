/*
 * Handles the marker button: the first tap places the pickup marker and the second places the
 * destination, each at the map camera's center. While the location is being adjusted and a
 * thickRoute exists, the target must lie inside it; otherwise an alert appears and the tap is
 * dropped. Markers live in MapsActivity's shared markerInit and markerFinal, and their coordinates
 * are copied into Shared.currentClient, where the address and cancel listeners read them. Once
 * both markers exist, further taps do nothing.
 */
package io.gallafen.android.client.activities

import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import com.mapbox.geojson.Point
import com.mapbox.turf.TurfJoins
import io.gallafen.android.client.R
import io.gallafen.android.client.shared.Shared
import io.gallafen.android.client.views.Alert

class MarkerButtonHandler(val activity: MapsActivity) : () -> Unit {

    override fun invoke() { handleMarkerClick() }

    private fun handleMarkerClick() {
        // The chosen location is the camera's center, not the tapped point.
        val latLng = activity.mMap.cameraPosition.target
        if (activity.getAdjustLocationBtnBeenTapped()) {
            if (activity.thickRoute == null) {
                Alert.alertTitleBtn(activity.mContext,
                    activity.getString(R.string.Failed_to_draw_an_area_to_specify_the_new_location),
                    activity.getString(R.string.OK),
                    handlerFunc0Arg = MarkerNoOpAction)
            } else {
                var inside = false
                val point = Point.fromLngLat(latLng.longitude, latLng.latitude)
                // GeoJSON points take longitude first; TurfJoins.inside tests the point against
                // the thickRoute polygon.
                if (TurfJoins.inside(point, activity.thickRoute!!)) { inside = true }
                if (!inside) {
                    Alert.alertTitleBtn(activity.mContext,
                        activity.getString(R.string.Specified_location_must_be_in_highlighted_area),
                        activity.getString(R.string.OK),
                        handlerFunc0Arg = MarkerOutsideAreaNoOpAction)
                    return
                }
            }
        }

        // First placement: there is no pickup marker yet.
        if (MapsActivity.markerInit == null) {
            MapsActivity.markerInit = activity.placeInitMarker(latLng)

            // placeInitMarker must return a marker with a LatLng; otherwise the !! assertions
            // throw.
            Shared.currentClient.latitude_init = MapsActivity.markerInit?.latLng?.latitude!!
            Shared.currentClient.longitude_init = MapsActivity.markerInit?.latLng?.longitude!!

            // In taxi mode, this shows the progress indicator and hides the marker button while
            // addresses are fetched. The destination is reset to 0.001, which makes
            // AddressesFinalClickListener ignore it until a new one is set.
            if (activity.inTaxiMode) {
                activity.findViewById<ProgressBar>(R.id.indicator).visibility = View.VISIBLE
                activity.findViewById<Button>(R.id.btn_marker).visibility = View.INVISIBLE

                if (activity.inNormalMode) { Shared.currentClient.cost = 0 }
                Shared.currentClient.latitude_final = 0.001
                Shared.currentClient.longitude_final = 0.001
                activity.getCurrentClientLocationsAddresses(MarkerShowCallback(this))
            }
            activity.onMarkerClickedTooltip?.dismiss()
        } else if (MapsActivity.markerFinal == null) {
            // Exact double comparison: a destination is refused only when it matches the pickup
            // exactly, so any small camera move passes.
            if (Shared.currentClient.latitude_init == latLng.latitude &&
                Shared.currentClient.longitude_init == latLng.longitude) {
                Alert.alertTitleBtn(activity.mContext,
                    activity.getString(R.string.The_initial_and_final_locations_should_be_different),
                    activity.getString(R.string.OK),
                    handlerFunc0Arg = { })
            } else {
                // Second placement: this stores the destination, hides the marker and submit
                // buttons, and selects the search/cancel button, which makes
                // SearchCancelClickListener treat its next tap as a cancel.
                MapsActivity.markerFinal = activity.placeFinalMarker(latLng)
                Shared.currentClient.latitude_final = MapsActivity.markerFinal?.latLng?.latitude!!
                Shared.currentClient.longitude_final = MapsActivity.markerFinal?.latLng?.longitude!!
                activity.findViewById<Button>(R.id.btn_marker).visibility = View.INVISIBLE
                activity.findViewById<Button>(R.id.btn_submit).visibility = View.INVISIBLE
                activity.findViewById<Button>(R.id.btn_search_cancel).setSelected(true)
                // Clears any assigned driver; acceptance is stored as the string "false".
                Shared.currentClient.driver = ""
                Shared.currentClient.accepted = "false"

                // Without an adjustment, this starts a fresh request; after an adjustment, it
                // continues with the current driver flow.
                if (!activity.getAdjustLocationBtnBeenTapped()) {
                    activity.start()
                } else {
                    activity.continueToAcceptDriver()
                }
            }
            activity.onMarkerClickedTooltip?.dismiss()
        }
    }
}
