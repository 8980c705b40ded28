// Stand-in for Play Core's AppUpdateManager (not served here; the real one talks only to the Play
// Store app). It answers from PlayStoreUpdates, which says "no update" unless a test sets one.
package com.google.android.play.core.appupdate

import android.app.Activity

import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.tasks.Task

class AppUpdateManager internal constructor(private val packageName: String) {

    val appUpdateInfo: Task<AppUpdateInfo>
        get() = Task.completed(PlayStoreUpdates.infoFor(packageName))

    /**
     * Records the flow as started (the real one opens the Play Store's update screen, whose result
     * comes back to the activity's onActivityResult with requestCode). Returns false when the info
     * allows no update of this type.
     */
    fun startUpdateFlowForResult(appUpdateInfo: AppUpdateInfo, appUpdateType: Int, activity: Activity, requestCode: Int): Boolean {
        if (!appUpdateInfo.isUpdateTypeAllowed(appUpdateType)) return false
        PlayStoreUpdates.startedFlows.add(PlayStoreUpdates.UpdateFlow(appUpdateInfo, appUpdateType, activity, requestCode))
        return true
    }

    fun registerListener(listener: InstallStateUpdatedListener) {
        PlayStoreUpdates.listeners.add(listener)
    }

    fun unregisterListener(listener: InstallStateUpdatedListener) {
        PlayStoreUpdates.listeners.remove(listener)
    }

    fun completeUpdate(): Task<Void> {
        PlayStoreUpdates.completeUpdateCalls++
        return Task.completed(null)
    }
}
