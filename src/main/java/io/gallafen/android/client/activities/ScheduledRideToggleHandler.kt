package io.gallafen.android.client.activities

import io.gallafen.android.client.shared.Shared

class ScheduledRideToggleHandler(
    val activity: MapsActivity
) : Function5<Boolean, Boolean, String, String, android.support.v7.app.AlertDialog, Unit> {
    override fun invoke(
        isSubmit: Boolean,
        isKmRide: Boolean,
        date: String,
        fare: String,
        dialog: android.support.v7.app.AlertDialog
    ) {
        if (isSubmit) {
            if (!isKmRide) {
                // The fare is checked first; date and cost are stored only if it passes.
                activity.checkFare(fare, ScheduledRideFareCallback(dialog, date, fare))
            } else {
                // A kilometer ride keeps the chosen date, but cost resets to 0.
                dialog.dismiss()
                Shared.currentClient.date = date
                Shared.currentClient.cost = 0
            }
        } else {
            // Back clears the scene and the user is asked to pick a mode
            // again.
            activity.clearScene()
            dialog.dismiss()
            val msg = activity.getString(io.gallafen.android.client.R.string.Select_an_option_to_start)
            activity.alertSelectMode(msg, ScheduledRideStartAction(this))
        }
    }
}
