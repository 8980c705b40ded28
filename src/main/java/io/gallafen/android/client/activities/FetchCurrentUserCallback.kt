/*
 * Starts the activity once the current user has loaded. A valid client becomes
 * Shared.currentClient, and then startUp runs. An invalid client (code 229) or a null one (code
 * 221) gets a close-app alert, and its action cancels the activity.
 */
package io.gallafen.android.client.activities

import io.gallafen.android.client.R
import io.gallafen.android.client.models.Client
import io.gallafen.android.client.shared.Shared
import io.gallafen.android.client.views.Alert

internal class FetchCurrentUserCallback(val activity: MapsActivity) : (Client?) -> Unit {
  override fun invoke(client: Client?) {
    if (client != null) {
      if (client.validUser()) {
        Shared.currentClient = client
        // Only the value "taxi" leaves inTaxiMode unchanged; any other value turns it off.
        if (Shared.currentClient.onlyme != "taxi") {
          activity.inTaxiMode = false
        }
        activity.startUp()
      } else {
        Alert.alertCloseApp(activity.mContext,
        activity.getString(R.string.Critical_issue_Please_restart_the_app_and_try_again_code_XXX, 229),
          FetchCurrentUserInvalidCancel(this))
      }
    } else {
      Alert.alertCloseApp(activity.mContext,
        activity.getString(R.string.Critical_issue_Please_restart_the_app_and_try_again_code_XXX, 221),
        FetchCurrentUserMissingCancel(this))
    }
  }
}
