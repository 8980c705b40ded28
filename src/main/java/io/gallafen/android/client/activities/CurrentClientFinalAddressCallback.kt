/*
 * Handles the result of a final-address lookup. A found address is stored in
 * MapsActivity.address_f. An alert text, outside taxi mode and while the shared Network flag is
 * set, shows a one-button alert whose OK clears the scene. Any other result reports false to
 * callback.
 */
package io.gallafen.android.client.activities

import io.gallafen.android.client.R
import io.gallafen.android.client.models.Address
import io.gallafen.android.client.network.Network
import io.gallafen.android.client.views.Alert

import kotlin.jvm.internal.Ref

internal class CurrentClientFinalAddressCallback(val activity: MapsActivity, private val calledBack: Ref.BooleanRef, private val callback: (Boolean) -> Unit) : (Address?, String?) -> Unit {
  override fun invoke(address: Address?, alertTxt: String?) {
    if (address != null) {
      MapsActivity.address_f = address
    } else if (alertTxt != null && ! activity.inTaxiMode && Network.invoke_pls_spec_village_counter_alert) {
      // The flag is cleared before the alert opens, so results arriving meanwhile fall to the
      // other branches until the OK action sets it again.
      Network.invoke_pls_spec_village_counter_alert = false
      Alert.alertTitleBtn(activity.mContext, alertTxt,
            activity.getString(R.string.OK)) { ClearSceneAfterFinalAddressAlertAction(this).invoke() }
    } else {
      // calledBack stops a second report; once set, later results are dropped.
      if (!calledBack.element) {
        calledBack.element = true
        callback(false)
      }
    }
  }
}
