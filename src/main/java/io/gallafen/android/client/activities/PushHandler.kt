/*
 * Routes an incoming push to the map activity by its notification_id, compared against
 * string-resource keys. A driver accept request starts a driver fetch whose result goes through
 * PushAcceptCallback. The arrival and ride-started pushes only change the driver info time text.
 * Null pushes and unmatched IDs do nothing.
 */
package io.gallafen.android.client.activities

import android.widget.TextView
import io.gallafen.android.client.R
import io.gallafen.android.client.models.Push
import io.gallafen.android.client.network.Network

class PushHandler(val activity: MapsActivity) : (Push?) -> Unit {
    override fun invoke(push: Push?) {
        push?.let { push ->
            when (push.notification_id) {
                activity.getString(R.string.notification__driver_sent_accept_request_key) -> {
                    // The driver is fetched only when the activity is not in normal mode.
                    if (!activity.inNormalMode) {
                        Network.fetchDriver(activity.mContext, push.push_from, PushAcceptCallback(this))
                    }
                }
                activity.getString(R.string.notification__driver_is_in_the_place_key) -> {
                    // The status text changes only in taxi mode.
                    if (activity.inTaxiMode) {
                        activity.findViewById<TextView>(R.id.driver_info_time).text = activity.getString(R.string.notification__driver_is_in_the_place)
                    }
                }
                activity.getString(R.string.notification__ride_has_been_started_key) -> {
                    if (activity.inTaxiMode) {
                        activity.findViewById<TextView>(R.id.driver_info_time).text = activity.getString(R.string.notification__ride_has_been_started)
                    }
                }
            }
        }
    }
}
