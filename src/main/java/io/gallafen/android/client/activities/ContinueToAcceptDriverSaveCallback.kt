/*
 * Handles the result of saving the current client. A failed save shows a close-app alert with code
 * 117, and that alert's action cancels the activity. A successful save starts a driver search
 * using the activity's inSameTimeIntervalDrivers.
 */
package io.gallafen.android.client.activities

import io.gallafen.android.client.R
import io.gallafen.android.client.views.Alert

internal class ContinueToAcceptDriverSaveCallback(private val outer: ContinueToAcceptDriverCallback) : (Boolean) -> Unit {
  override fun invoke(success: Boolean) {
    if (!success) {
      Alert.alertCloseApp(outer.activity.mContext,
            outer.activity.getString(R.string.Critical_issue_Please_restart_the_app_and_try_again_code_XXX, 117),
        ContinueToAcceptDriverCloseAction(outer.activity))
    } else {
      outer.activity.searchForSameWaySameCityNormal(outer.activity.inSameTimeIntervalDrivers)
    }
  }
}
