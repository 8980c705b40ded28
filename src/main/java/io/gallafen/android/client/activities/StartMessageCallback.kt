/*
 * Shows a non-null message in an alert whose OK button clears the scene; with no message, the
 * activity's mainLoopSR runs instead.
 */
package io.gallafen.android.client.activities

import io.gallafen.android.client.R
import io.gallafen.android.client.views.Alert

class StartMessageCallback(private val owner: StartCallback) : (String?) -> Unit {
    override fun invoke(message: String?) {
        message?.let { message ->
            Alert.alertTitleBtn(owner.activity.mContext, message, owner.activity.getString(R.string.OK)) {
                owner.activity.clearScene()
            }
        } ?: run {
            owner.activity.mainLoopSR()
        }
    }
}
