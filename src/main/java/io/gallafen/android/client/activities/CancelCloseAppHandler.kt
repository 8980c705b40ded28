/*
 * Error callback for a cancel attempt: a non-null error opens a close-or-retry alert, and the
 * alert's boolean answer picks the next cancel step on the activity.
 */
package io.gallafen.android.client.activities

import io.gallafen.android.client.views.Alert

internal class CancelCloseAppHandler(private val activity: MapsActivity,
                                     private val invokeWhyYouCancelAlert: Boolean,
                                     private val alertRideFinishedSuccessfully: Boolean) : (String?) -> Unit {
    override fun invoke(errorStr: String?) {
        if (errorStr != null) {
            Alert.alertCloseAppTryAgain(activity.mContext, errorStr) {
                // A true answer retries cancel with the stored flags; false calls cancelConfirm
                // with false and true.
                if (it) {
                    activity.cancel(invokeWhyYouCancelAlert, alertRideFinishedSuccessfully)
                } else {
                    activity.cancelConfirm(false, true)
                }
            }
        }
    }
}
