/*
 * Runs after validation to start a request from the map screen: it shows the addresses and hides
 * the progress indicator, then branches on mode. Outside normal mode it marks Shared.currentClient
 * as taxi or sr, saves it and, unless in taxi mode, looks for drivers through
 * Network.fetchDrivers, or through searchDrivers in same-city mode. In normal mode it opens a fare
 * dialog instead, and that dialog's callback carries the flow on.
 */
package io.gallafen.android.client.activities

import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import io.gallafen.android.client.R
import io.gallafen.android.client.network.Network
import io.gallafen.android.client.shared.Shared
import io.gallafen.android.client.views.Alert

class StartCallback(val activity: MapsActivity) : (Boolean) -> Unit {
    override fun invoke(validated: Boolean) {
        // By precedence this is (validated && !taxi) || taxi, so taxi mode goes on whatever
        // validated says, while other modes need validated to be true.
        if (validated && !activity.inTaxiMode || activity.inTaxiMode) {
            activity.showAddressesOnScreen()
            activity.setCurrentUserAddresses()

            activity.findViewById<ProgressBar>(R.id.indicator).visibility = View.GONE
            if (!activity.inNormalMode) {
                activity.pulseAnimation.start()
                if (activity.inTaxiMode) {
                    Shared.currentClient.onlyme = "taxi"
                } else {
                    Shared.currentClient.onlyme = "sr"
                }
                Network.saveUserIntoDB(
                    activity.mContext,
                    Shared.currentClient,
                    StartSaveUserCallback(this)
                )
                if (!activity.inTaxiMode) {
                    if (!activity.inSameCityMode()) {
                        Network.fetchDrivers(
                            activity.mContext,
                            StartMessageCallback(this)
                        )
                    } else {
                        activity.searchDrivers()
                    }
                }
            } else {
                if (activity.inTaxiMode) {
                    Alert.alertFareViewKmOROffer(
                        activity.mContext,
                        StartFareCallback(this)
                    )
                    // The submit button is hidden while the taxi fare dialog is open.
                    activity.findViewById<Button>(R.id.btn_submit).visibility = View.INVISIBLE
                } else {
                    // Clears any date left on the shared client before a normal-mode fare is
                    // chosen.
                    Shared.currentClient.date = ""
                    Alert.alertFareView(
                        activity.mContext,
                        FareViewCallback(this)
                    )
                }
            }
        }
    }
}
