/*
 * Acts on whether the chosen driver still has a free seat. With a seat, it accepts that driver for
 * the current client, passing the taxi-mode flag. Without one, an alert offers to move on to the
 * next driver.
 */
package io.gallafen.android.client.activities

import io.gallafen.android.client.R
import io.gallafen.android.client.models.UidDriver
import io.gallafen.android.client.shared.Shared
import io.gallafen.android.client.views.Alert

internal class AcceptClientCallback(
    val activity: MapsActivity,
    private val byUidDriver: UidDriver
) : (Boolean) -> Unit {
    override fun invoke(hasFreeSeat: Boolean) {
        if (hasFreeSeat) {
            // AcceptCallback(this) handles the accept result and reaches the activity through this
            // instance.
            Shared.currentClient.accept(
                activity.mContext,
                byUidDriver,
                activity.inTaxiMode,
                AcceptCallback(this)
            )
        } else {
            Alert.alertTitleBtn(
                activity.mContext,
                activity.getString(R.string.Driver_has_no_more_seats),
                activity.getString(R.string.NEXT_DRIVER)
            ) { NextDriverAction(this).invoke() }
        }
    }
}
