/*
 * Handles the driver loaded at startup. A found driver is shown on the map. The info alert and the
 * phone and location buttons appear only when its latitude is not exactly 0.001. A null driver
 * triggers a close-app alert with code 213.
 */
package io.gallafen.android.client.activities

import io.gallafen.android.client.R
import io.gallafen.android.client.models.Driver
import io.gallafen.android.client.views.Alert

internal class StartUpDriverCallback(val activity: MapsActivity, private val driverUid: String) : (Driver?) -> Unit {
    override fun invoke(driver: Driver?) {
        if (driver != null) {
            activity.showDriverOnMap(driverUid)
            if (driver.loc_latitude != 0.001) {
                activity.alertDriverInfo(driver)
                activity.activatePhoneAndDriverLocationBtns(driver)
            }
        } else {
            // The alert's action cancels the ride and closes the app.
            Alert.alertCloseApp(
                activity.mContext,
                activity.getString(R.string.Critical_issue_Please_restart_the_app_and_try_again_code_XXX, 213),
                StartUpCancelAction(this)
            )
        }
    }
}
