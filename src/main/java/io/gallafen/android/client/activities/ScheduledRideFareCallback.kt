/*
 * Acts on a fare check. When the fare is valid, it closes the dialog and stores the date and
 * parsed integer fare on the shared client. When invalid, it does nothing.
 */
package io.gallafen.android.client.activities

import io.gallafen.android.client.shared.Shared

class ScheduledRideFareCallback(
    private val dialog: android.support.v7.app.AlertDialog,
    private val date: String,
    private val fare: String
) : Function1<Boolean, Unit> {
    override fun invoke(valid: Boolean) {
        if (valid) {
            dialog.dismiss()
            Shared.currentClient.date = date
            Shared.currentClient.cost = Integer.parseInt(fare)
        }
    }
}
