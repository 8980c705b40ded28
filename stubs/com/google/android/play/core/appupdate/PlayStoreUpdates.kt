// Part of the Play Core app update stand-in (the real store is the Play Store app, on no machine
// here): what the store knows about this app's update. It says "no update" until a test's own call
// sets one, and keeps the update flows started, the listeners registered and the completeUpdate calls.
package com.google.android.play.core.appupdate

import android.app.Activity

import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

object PlayStoreUpdates {

    class UpdateFlow(val appUpdateInfo: AppUpdateInfo, val appUpdateType: Int, val activity: Activity, val requestCode: Int)

    @JvmStatic var updateAvailability = UpdateAvailability.UPDATE_NOT_AVAILABLE
    @JvmStatic var installStatus = InstallStatus.UNKNOWN
    @JvmStatic var availableVersionCode = 0
    @JvmStatic var completeUpdateCalls = 0
    @JvmStatic val startedFlows = ArrayList<UpdateFlow>()
    @JvmStatic val listeners = ArrayList<InstallStateUpdatedListener>()
    private var packageName = ""

    internal fun infoFor(packageName: String): AppUpdateInfo {
        this.packageName = packageName
        return AppUpdateInfo(packageName, availableVersionCode, updateAvailability, installStatus)
    }

    @JvmStatic
    fun setUpdateAvailable(versionCode: Int) {
        availableVersionCode = versionCode
        updateAvailability = UpdateAvailability.UPDATE_AVAILABLE
        installStatus = InstallStatus.UNKNOWN
    }

    @JvmStatic
    fun setUpdateNotAvailable() {
        updateAvailability = UpdateAvailability.UPDATE_NOT_AVAILABLE
        installStatus = InstallStatus.UNKNOWN
    }

    /** An update flow the app started earlier and did not finish. */
    @JvmStatic
    fun setUpdateInProgress(versionCode: Int) {
        availableVersionCode = versionCode
        updateAvailability = UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
    }

    /** A flexible update's download ends: the store says so to every registered listener. */
    @JvmStatic
    fun downloadCompletes() = changeInstallStatus(InstallStatus.DOWNLOADED)

    @JvmStatic
    fun changeInstallStatus(status: Int) {
        installStatus = status
        for (listener in ArrayList(listeners)) {
            listener.onStateUpdate(InstallState(status, packageName))
        }
    }

    @JvmStatic
    fun reset() {
        setUpdateNotAvailable()
        availableVersionCode = 0
        completeUpdateCalls = 0
        startedFlows.clear()
        listeners.clear()
    }
}
