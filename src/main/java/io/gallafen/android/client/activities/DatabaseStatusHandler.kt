/*
 * Reacts to a database status result for the current ride. A missing client or driver ends in a
 * close-app alert. "true" shows the driver on the map and saves the driver UID to device storage.
 * "denied" offers the ride again, and any other status asks the user to cancel. The alert buttons
 * reach the activity through DatabaseCloseAppAction and DatabaseCancelAction, which hold this
 * handler.
 */
package io.gallafen.android.client.activities

import io.gallafen.android.client.R
import io.gallafen.android.client.globals.Globals
import io.gallafen.android.client.models.Client
import io.gallafen.android.client.models.Driver
import io.gallafen.android.client.shared.Shared
import io.gallafen.android.client.utils.Route
import io.gallafen.android.client.utils.SHARED_PREFERENCES
import io.gallafen.android.client.views.Alert

class DatabaseStatusHandler(val activity: MapsActivity) : (String?, Client?, Driver?) -> Unit {
    override fun invoke(status: String?, client: Client?, driver: Driver?) {
        // When either model is missing, only the close-app alert is shown, as code 215, whatever
        // the status.
        if (client == null || driver == null) {
            Alert.alertCloseApp(activity.mContext, activity.getString(R.string.Critical_issue_Please_restart_the_app_and_try_again_code_XXX, 215), DatabaseCloseAppAction(this))
        } else {
            when (status) {
                "true" -> {
                    // The UID comes from the shared current client, not from the driver argument.
                    val driverUID = Shared.currentClient.driver
                    activity.showDriverOnMap(driverUID)
                    // The info alert, the phone and location buttons, and hiding the thick route
                    // happen only when the driver's latitude is not 0.001. The map marker and the
                    // saved UID happen either way.
                    if (driver.loc_latitude != 0.001) {
                        activity.alertDriverInfo(driver)
                        activity.activatePhoneAndDriverLocationBtns(driver)
                        Route.getInstance(activity.mContext, activity.mMap.style!!).hideThick()
                    }
                    //Save driverUID to deviceStorage.
                    SHARED_PREFERENCES.saveIntoDeviceStorage(activity, hashMapOf(Globals.KEY_CLIENT_DRIVER_UID_IN_DEVICE_STORAGE to driverUID))
                }
                "denied" -> {
                    activity.alertOfferAgainNextAccept(client, driver)
                }
                else -> {
                    Alert.alertTitleBtn(activity.mContext, activity.getString(R.string.Critical_issue_You_must_cancel_the_ride_and_try_again_code_XXX, 168), activity.getString(R.string.OK)) {
                        DatabaseCancelAction(this).invoke()
                    }
                }
            }
        }
    }
}
