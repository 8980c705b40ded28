/*
 * Acts on the submit validation result. A passing result does nothing here. A failing one shows a
 * close-app alert with code 271, whose action cancels the ride and closes the app.
 */
package io.gallafen.android.client.activities

import io.gallafen.android.client.R
import io.gallafen.android.client.views.Alert

internal class SubmitButtonCallback(val activity: MapsActivity) : (Boolean) -> Unit {
    override fun invoke(validated: Boolean) {
        if (!validated) {
            Alert.alertCloseApp(
                activity.mContext,
                activity.getString(R.string.Critical_issue_Please_restart_the_app_and_try_again_code_XXX, 271),
                SubmitCancelAction(this)
            )
        }
    }
}
