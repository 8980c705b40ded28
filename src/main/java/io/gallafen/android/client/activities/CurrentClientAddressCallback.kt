/*
 * Handles an address lookup result. A found address is stored in MapsActivity.address_i. The
 * callback hears true or false only when the latitude of finalLatLng is 0.001.
 */
package io.gallafen.android.client.activities

import com.mapbox.mapboxsdk.geometry.LatLng

import io.gallafen.android.client.R
import io.gallafen.android.client.models.Address
import io.gallafen.android.client.network.Network
import io.gallafen.android.client.views.Alert

internal class CurrentClientAddressCallback(val activity: MapsActivity, private val finalLatLng: LatLng, private val callback: (Boolean) -> Unit) : (Address?, String?) -> Unit {
  override fun invoke(address: Address?, alertTxt: String?) {
    if (address != null) {
      MapsActivity.address_i = address
      // With any other latitude, the address is stored but the callback is never called.
      if (finalLatLng.latitude == 0.001) {
        callback(true)
      }
    } else if (activity.inTaxiMode && finalLatLng.latitude == 0.001) {
      callback(false)
    } else if (! activity.inTaxiMode && alertTxt != null) {
      // The flag is cleared before the alert, so later results show no alert until
      // ClearSceneAfterAlertAction sets it to true again.
      if (Network.invoke_pls_spec_village_counter_alert) {
        Network.invoke_pls_spec_village_counter_alert = false
        Alert.alertTitleBtn(activity.mContext, alertTxt,
              activity.getString(R.string.OK)) { ClearSceneAfterAlertAction(this).invoke() }
      }
    }
  }
}
