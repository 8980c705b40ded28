/*
 * Shows the given message in an alert whose OK button cancels via NextDriverDiffCitiesOk; a null
 * message shows nothing and cancels nothing.
 */
package io.gallafen.android.client.activities

import io.gallafen.android.client.R
import io.gallafen.android.client.views.Alert

internal class NextDriverDiffCities(val activity: MapsActivity) : (String?) -> Unit {

    override fun invoke(debugMessage: String?) {
        debugMessage?.let { Alert.alertTitleBtn(activity.mContext, it, activity.getString(R.string.OK), handlerFunc0Arg = NextDriverDiffCitiesOk(this))}
    }
}
