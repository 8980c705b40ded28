/*
 * Handles the result of confirming a cancel. It always hides the progress dialog and shows the
 * marker button first. On success it shows a chain of alerts: why the ride was cancelled, then the
 * new ride mode, then when to start. It may also close the app. On failure it shows a network
 * alert whose OK button retries cancelConfirm with the same flags.
 */
package io.gallafen.android.client.activities

import android.view.View
import android.widget.Button
import io.gallafen.android.client.R
import io.gallafen.android.client.utils.Utils
import io.gallafen.android.client.views.Alert

internal class CancelConfirmHandler(private val activity: MapsActivity,
                                    private val closeApp: Boolean,
                                    private val alertRideFinishedSuccessfully: Boolean) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        activity.progressBarDialog.hide()
        val btn: Button = activity.findViewById(R.id.btn_marker)
        btn.visibility = View.VISIBLE

        if (success) {
            val str = activity.getString(R.string.Why_you_cancel_the_ride)
            Alert.alertWhyYouCancel(activity.mContext, str) {
                // ask to start another request
                activity.alertSelectMode(activity.getString(R.string.Start_a_new_ride)) {
                    val strWhen = activity.getString(R.string.When_will_you_start_the_ride)
                    activity.alertSelectWhen(strWhen) {
                        // After the mode choice, the scheduled-ride toggle runs only when the
                        // activity is not in normal mode.
                        if (!activity.inNormalMode) {
                            activity.handleScheduledRideButtonToggle()
                        }
                    }
                }
            }

            // closeApp is checked once the alert call returns, without waiting for that alert's
            // callback.
            if (closeApp) {
                Utils.closeApp()
            }
        } else {
            Alert.alertTitleBtn(activity.mContext,
                                activity.getString(R.string.The_ride_did_not_finished_due_to_network_issue_You_have_to_finish_it_prior_exit_code_XXX,
                                                   111),
                                activity.getString(R.string.OK)
            ) {
                // The retry passes this handler's own two flags back unchanged.
                activity.cancelConfirm(alertRideFinishedSuccessfully, closeApp)
            }
        }
    }
}
