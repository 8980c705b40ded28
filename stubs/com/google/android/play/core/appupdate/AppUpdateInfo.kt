// Stand-in for Play Core's AppUpdateInfo (not served here): what the Play Store says about an update.
package com.google.android.play.core.appupdate

import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability

class AppUpdateInfo(private val packageName: String,
                    private val availableVersionCode: Int,
                    private val updateAvailability: Int,
                    private val installStatus: Int) {

    fun packageName(): String = packageName

    fun availableVersionCode(): Int = availableVersionCode

    fun updateAvailability(): Int = updateAvailability

    fun installStatus(): Int = installStatus

    // The stand-in's store allows both update types whenever there is an update to get.
    fun isUpdateTypeAllowed(appUpdateType: Int): Boolean =
        (appUpdateType == AppUpdateType.FLEXIBLE || appUpdateType == AppUpdateType.IMMEDIATE) &&
                (updateAvailability == UpdateAvailability.UPDATE_AVAILABLE ||
                        updateAvailability == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS)
}
