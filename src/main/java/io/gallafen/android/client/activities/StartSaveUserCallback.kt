package io.gallafen.android.client.activities

import io.gallafen.android.client.R
import io.gallafen.android.client.views.Alert

class StartSaveUserCallback(private val owner: StartCallback) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        // A failed save only offers closing the app, shown as code 112; a successful save
        // does nothing.
        if (!success) {
            Alert.alertCloseApp(owner.activity.mContext, owner.activity.getString(R.string.Critical_issue_Please_restart_the_app_and_try_again_code_XXX, 112), {
                owner.activity.cancel(closeApp = true)
            })
        }
    }
}
