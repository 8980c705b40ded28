/*
 * Handles the fare dialog's result for one driver. Submitting hands the date, fare field and
 * dialog to handleFareSubmitButton, along with this driver's id and offer flag. Declining
 * dismisses the dialog and restarts the ride-mode and start-time selection.
 */
package io.gallafen.android.client.activities

import android.support.v7.app.AlertDialog
import android.widget.EditText
import io.gallafen.android.client.R
import io.gallafen.android.client.models.Driver

internal class OfferNewFareHandler(private val activity: MapsActivity, private val driver: Driver, private val driverMadeAnOffer: Boolean) : (Boolean, String, EditText, AlertDialog) -> Unit {
    override fun invoke(submitAccepted: Boolean, date: String, fare_et: EditText, dialog: AlertDialog) {
        if (submitAccepted) {
            activity.handleFareSubmitButton(date, fare_et, false, dialog, driver.id, driverMadeAnOffer)
        } else {
            dialog.dismiss()
            activity.alertSelectMode(activity.getString(R.string.Select_an_option_to_start)) {
                val strWhen = activity.getString(R.string.When_will_you_start_the_ride)
                activity.alertSelectWhen(strWhen) {
                    // As after a cancel, the scheduled-ride toggle runs only outside normal mode.
                    if (!activity.inNormalMode) {
                        activity.handleScheduledRideButtonToggle()
                    }
                }
            }
        }
    }
}
