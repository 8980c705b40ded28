/*
 * On a failed save after a fare is submitted, shows a close-app alert with code 109, closed
 * through the outer callback's activity.
 */
package io.gallafen.android.client.activities

import io.gallafen.android.client.R
import io.gallafen.android.client.views.Alert

internal class FareSubmitSaveCallback(private val outer: HandleFareSubmitButtonCallback) : (Boolean) -> Unit {
  override fun invoke(success: Boolean) {
    if (! success) {
      Alert.alertCloseApp(outer.activity.mContext,
            outer.activity.getString(R.string.Critical_issue_Please_restart_the_app_and_try_again_code_XXX, 109),
          FareSubmitCloseAction(outer.activity))
    }
  }
}
