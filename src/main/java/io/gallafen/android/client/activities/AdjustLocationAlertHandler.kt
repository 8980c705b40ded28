package io.gallafen.android.client.activities

import io.gallafen.android.client.R
import io.gallafen.android.client.views.Alert

/**
 * Shows the given client_id as the alert text; a null id shows nothing. Pressing OK cancels
 * through the activity.
 */
internal class AdjustLocationAlertHandler(private val activity: MapsActivity) : (String?) -> Unit {

    override fun invoke(client_id: String?) {
        if (client_id != null) {
            Alert.alertTitleBtn(activity.mContext,
                                client_id,
                                activity.getString(R.string.OK)) {
                activity.cancel()
            }
        }
    }
}
