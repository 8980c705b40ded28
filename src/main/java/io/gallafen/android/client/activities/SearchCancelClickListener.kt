/*
 * A single button that works as search or cancel depending on its selected state, which
 * MarkerButtonHandler sets once a destination is placed. When selected, it asks for confirmation
 * through CancelRideConfirm; if the ride is already canceled, it calls cancel directly. When not
 * selected, it stops location updates and opens SearchActivity, whose result returns under
 * SEARCH_ACTIVITY_ID.
 */
package io.gallafen.android.client.activities

import android.content.Intent
import android.view.View
import android.widget.Button
import io.gallafen.android.client.R
import io.gallafen.android.client.shared.Shared
import io.gallafen.android.client.views.Alert

internal class SearchCancelClickListener(val activity: MapsActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        if (activity.findViewById<Button>(R.id.btn_search_cancel).isSelected) {
            // The confirmed path ends in cancelTheRide, while an already-canceled ride goes to
            // cancel without asking.
            if (!Shared.currentClient.canceled()) {
                Alert.alertMsgTwoBtn(activity.mContext,
                    activity.getString(R.string.Cancel_the_ride),
                    activity.getString(R.string.YES),
                    R.drawable.ic_drawable_clear,
                    activity.getString(R.string.NO),
                    R.drawable.ic_drawable_check,
                    CancelRideConfirm(this) )
            } else {
                activity.cancel()
            }
        } else {
            // Location updates are turned off before the search screen opens.
            activity.disableLocationUpdates()
            val intent = Intent(activity, SearchActivity::class.java)
            activity.startActivityForResult(intent, MapsActivity.SEARCH_ACTIVITY_ID)
        }
    }
}
