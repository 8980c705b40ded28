package io.gallafen.android.client.activities

import android.view.View
import android.widget.ProgressBar

import io.gallafen.android.client.R
import io.gallafen.android.client.network.Network
import io.gallafen.android.client.shared.Shared

/**
 * Only a true addressesExist continues the flow; addresses are shown and the indicator is hidden before
 * the client is saved.
 */
internal class ContinueToAcceptDriverCallback(val activity: MapsActivity) : (Boolean) -> Unit {
  override fun invoke(addressesExist: Boolean) {
    if (addressesExist) {
      activity.showAddressesOnScreen()
      activity.setCurrentUserAddresses()
      activity.findViewById<ProgressBar>(R.id.indicator).visibility = View.GONE
      Network.saveUserIntoDB(activity.mContext, Shared.currentClient, ContinueToAcceptDriverSaveCallback(this))
    }
  }
}
