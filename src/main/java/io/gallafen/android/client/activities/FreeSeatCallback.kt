package io.gallafen.android.client.activities

import io.gallafen.android.client.R
import io.gallafen.android.client.views.Alert
import java.util.ArrayList

// Shows the error message if there is one, otherwise reports whether the driver still has a free seat
internal class FreeSeatCallback(
    val activity: MapsActivity,
    private val callback: (Boolean) -> Unit
) : (String?, ArrayList<Int>?) -> Unit {
    override fun invoke(message: String?, freeSeats: ArrayList<Int>?) {
        if (message != null) {
            // On an error the callback is never invoked, and pressing OK clears the scene.
            Alert.alertTitleBtn(
                activity.mContext,
                message,
                activity.getString(R.string.OK)
            ) { ClearSceneAction(this).invoke() }
        } else {
            // Without a message, freeSeats must be non-null with at least two entries: [0] is
            // total and [1] is busy. Example: total 4 and busy 3 gives true, while busy 4 or -1
            // gives false.
            val driverTotalSites = freeSeats!![0]
            val driverBusySites = freeSeats[1]
            // check if driver's sites are higher than the number of sites reserved by passengers
            if (driverBusySites < driverTotalSites && driverBusySites != -1) {
                callback.invoke(true)
            } else {
                callback.invoke(false)
            }
        }
    }
}
