package io.gallafen.android.client.activities

import io.gallafen.android.client.R
import io.gallafen.android.client.views.Alert

/**
 * Shows the given error as the alert text; a null error shows nothing. Pressing OK cancels
 * through the activity.
 */
internal class AdjustLocationAlertHandler(private val activity: MapsActivity) : (String?) -> Unit {

    override fun invoke(error: String?) {
        if (error != null) {
            Alert.alertTitleBtn(activity.mContext,
                                error,
                                activity.getString(R.string.OK)) {
                activity.cancel()
            }
        }
    }
}
