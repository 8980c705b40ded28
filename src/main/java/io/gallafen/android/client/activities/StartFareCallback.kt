/*
 * Handles the fare dialog's result. On submit, a km ride is submitted at once. An offered fare is
 * first checked, and if it passes it is stored as the client's cost and then submitted. On cancel,
 * the scene is cleared and the mode selection starts again.
 */
package io.gallafen.android.client.activities

import android.support.v7.app.AlertDialog
import android.widget.RelativeLayout
import io.gallafen.android.client.R
import io.gallafen.android.client.shared.Shared

class StartFareCallback(val owner: StartCallback) : (Boolean, Boolean, String, AlertDialog) -> Unit {
    override fun invoke(isSubmit: Boolean, isKmRide: Boolean, fare: String, dialog: AlertDialog) {
        if (isSubmit) {
            // An offered fare must pass checkFare before the cost is set and the ride is
            // submitted; otherwise the dialog stays open.
            if (!isKmRide) {
                owner.activity.checkFare(fare, {
                    if (it) {
                        dialog.dismiss()
                        Shared.currentClient.cost = fare.toInt()
                        owner.activity.submitButtonHandler()
                    }
                })
            } else {
                dialog.dismiss()
                owner.activity.submitButtonHandler()
            }
            // The how-to-use view is removed on every submit, whatever the fare check returns.
            if (owner.activity.showHowToUseDV != null) {
                owner.activity.findViewById<RelativeLayout>(R.id.activity_maps).removeView(owner.activity.showHowToUseDV)
            }
        } else {
            owner.activity.clearScene()
            dialog.dismiss()
            // The chosen mode continues in StartModeCallback, which then asks when the ride
            // starts.
            owner.activity.alertSelectMode(owner.activity.getString(R.string.Select_an_option_to_start), StartModeCallback(this))
        }
    }
}
